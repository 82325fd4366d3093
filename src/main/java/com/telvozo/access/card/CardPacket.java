/*
 * Serialises one card record into the payload of a Packet that uses command code 0C01 and a
 * 27-byte header. Callers fill the byte-array fields of the shared singleton through the setters
 * and the clear methods, then call the inherited build. build runs prepare, which checks each
 * field's width and lays the fields out in a fixed order before the header and checksum are added.
 * Field values stay on the singleton between builds, so a later build reuses anything an earlier
 * caller set unless it is overwritten. If any check fails, prepare logs the field name and build
 * returns null.
 */
package com.telvozo.access.card;

import android.util.Log;

import com.telvozo.access.packet.Packet;
import com.telvozo.access.command.CommandCodes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 卡片信息封包
 */
public final class CardPacket extends Packet {
  /**
   * Holds the single CardPacket. Because it is typed as Packet, getInstance casts it on return.
   */
  protected static Packet instance = null;
  private final String logTag = getClass().getSimpleName();

  /** 卡类型 */
  private byte[] cardType;
  /** 卡号 */
  private byte[] cardId;
  /** 卡用途 */
  private byte[] cardUseType;
  /** 用户编号 */
  private byte[] userNum;
  /** 开门权限 */
  private byte[] rightFloor;
  /** 有效期起始时间 */
  private byte[] startTime;
  /** 有效期结束时间 */
  private byte[] endTime;
  /** 姓名长度 */
  private byte[] nameLen;
  /** 姓名 */
  private byte[] name;
  /** 注册图片数量 */
  private byte[] faceImgCount;
  /** 注册图片数据 */
  private List<FaceEntry> faceImages;
  /** 注册特征数量 */
  private byte[] faceCharacterCount;
  /** 注册特征数据 */
  private List<FaceEntry> faceCharacters;
  /** 性别 */
  private byte[] sex;
  /** 号码长度 */
  private byte[] phoneLen;
  /** 号码 */
  private byte[] phone;
  /** 凭证类型 */
  private byte[] credentialsType;
  /** 凭证值长度 */
  private byte[] credentialsLen;
  /** 凭证值 */
  private byte[] credentials;

  /**
   * The constructor is private, so getInstance is the only way to obtain an instance. The face
   * lists start empty, and headerLength 27 replaces the base value of 33 that the Packet
   * constructor set.
   */
  private CardPacket() {
    super();
    faceImages = new ArrayList<>();
    faceCharacters = new ArrayList<>();
    commandType = CommandCodes.code0c01;
    headerLength = 27;
  }

  public static synchronized CardPacket getInstance() {
    if (instance == null) {
      instance = new CardPacket();
    }
    return (CardPacket) instance;
  }

  public final void setCardType(byte[] cardType) {
    this.cardType = cardType;
  }

  public final void setCardId(byte[] cardId) {
    this.cardId = cardId;
  }

  public final void setCardUseType(byte[] cardUseType) {
    this.cardUseType = cardUseType;
  }

  public final void setUserNum(byte[] userNum) {
    this.userNum = userNum;
  }

  public final void setRightFloor(byte[] rightFloor) {
    this.rightFloor = rightFloor;
  }

  public final void setStartTime(byte[] startTime) {
    this.startTime = startTime;
  }

  public final void setEndTime(byte[] endTime) {
    this.endTime = endTime;
  }

  /**
   * prepare compares this byte with faceImages.size(). Within this class nothing adds to that
   * list, so only a count of zero passes.
   */
  public final void setFaceImgCount(byte[] faceImgCount) {
    this.faceImgCount = faceImgCount;
  }

  public final void setFaceCharacterCount(byte[] faceCharacterCount) {
    this.faceCharacterCount = faceCharacterCount;
  }

  public final void setSex(byte[] sex) {
    this.sex = sex;
  }

  public final void setCredentialsType(byte[] credentialsType) {
    this.credentialsType = credentialsType;
  }

  /**
   * Every field is checked for null and exact width before the buffer is allocated, so a record
   * with a missing or mis-sized field never produces a payload.
   */
  @Override
  protected final boolean prepare() {
    if (cardType == null || cardType.length != 1) {
      Log.e(logTag, "field 'cardType' invalid.");
      return false;
    }
    if (cardId == null || cardId.length != 8) {
      Log.e(logTag, "field 'cardId' invalid.");
      return false;
    }
    if (cardUseType == null || cardUseType.length != 1) {
      Log.e(logTag, "field 'cardUseType' invalid.");
      return false;
    }
    if (userNum == null || userNum.length != 4) {
      Log.e(logTag, "field 'userNum' invalid.");
      return false;
    }
    if (rightFloor == null || rightFloor.length != 10) {
      Log.e(logTag, "field 'rightFloor' invalid.");
      return false;
    }
    if (startTime == null || startTime.length != 6) {
      Log.e(logTag, "field 'startTime' invalid.");
      return false;
    }
    if (endTime == null || endTime.length != 6) {
      Log.e(logTag, "field 'endTime' invalid.");
      return false;
    }
    // In this class, nameLen, phoneLen and credentialsLen are assigned only by clearName,
    // clearPhone and clearCredentials. Each of those must be called before build, or prepare fails
    // at the matching check.
    if (nameLen == null || nameLen.length != 1) {
      Log.e(logTag, "field 'nameLen' invalid.");
      return false;
    }
    if (faceImgCount == null || faceImgCount.length != 1) {
      Log.e(logTag, "field 'faceImgCount' invalid");
      return false;
    }
    // The count byte is signed, so a count of 0x80 or above reads as negative and can never equal
    // a list size.
    if (faceImages.size() != faceImgCount[0]) {
      Log.e(logTag, "field 'faceImageData' invalid");
      return false;
    }
    if (faceCharacterCount == null || faceCharacterCount.length != 1) {
      Log.e(logTag, "field 'faceCharacterCount' invalid");
      return false;
    }
    if (faceCharacters.size() != faceCharacterCount[0]) {
      Log.e(logTag, "field 'faceCharacter' invalid");
      return false;
    }
    if (sex == null || sex.length != 1) {
      Log.e(logTag, "field 'sex' invalid");
      return false;
    }
    if (phoneLen == null || phoneLen.length != 1) {
      Log.e(logTag, "field 'phoneLen' invalid");
      return false;
    }
    if (credentialsType == null || credentialsType.length != 1) {
      Log.e(logTag, "field 'credentialsType' invalid");
      return false;
    }
    if (credentialsLen == null || credentialsLen.length != 1) {
      Log.e(logTag, "field 'credentialsLen' invalid");
      return false;
    }

    // The 37 covers the fixed fields: 1 type + 8 id + 1 use + 4 user + 10 floor + 6 start + 6 end
    // + 1 nameLen. For example, with name, phone and credentials cleared and no face entries, the
    // total is 37 + 0 + 1 + 0 + 1 + 0 + 1 + 1 + 0 + 1 + 1 + 0 = 43.
    int length = 37 + nameLen[0]
                 + 1 + faceImages.stream().mapToInt(FaceEntry::size).sum()
                 + 1 + faceCharacters.stream().mapToInt(FaceEntry::size).sum()
                 + 1 + 1 + phoneLen[0]
                 + 1 + 1 + credentialsLen[0];

    ByteBuffer buffer = ByteBuffer.allocate(length);
    buffer.put(cardType);
    buffer.put(cardId);
    buffer.put(cardUseType);
    buffer.put(userNum);
    buffer.put(rightFloor);
    buffer.put(startTime);
    buffer.put(endTime);
    buffer.put(nameLen);
    // name, phone and credentials are written only when present. When one is cleared, its length
    // byte is 0, so the computed length still matches what is put.
    if (name != null) {
      buffer.put(name);
    }
    buffer.put(faceImgCount);
    for (FaceEntry entry : faceImages) {
      buffer.put(entry.headerBytes);
      buffer.put(entry.bodyBytes);
    }
    buffer.put(faceCharacterCount);
    for (FaceEntry entry : faceCharacters) {
      buffer.put(entry.headerBytes);
      buffer.put(entry.bodyBytes);
    }
    buffer.put(sex);
    buffer.put(phoneLen);
    if (phone != null) {
      buffer.put(phone);
    }
    buffer.put(credentialsType);
    buffer.put(credentialsLen);
    if (credentials != null) {
      buffer.put(credentials);
    }
    payload = buffer.array();
    return true;
  }

  /**
   * Marks the name absent and sets nameLen to zero, which also supplies the nameLen value that
   * prepare requires.
   */
  public final void clearName() {
    name = null;
    nameLen = new byte[] {0x00};
  }

  public final void clearPhone() {
    phone = null;
    phoneLen = new byte[] {0x00};
  }

  public final void clearCredentials() {
    credentials = null;
    credentialsLen = new byte[] {0x00};
  }
}
