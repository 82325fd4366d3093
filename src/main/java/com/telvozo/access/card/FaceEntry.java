/*
 * Pairs the header and body bytes of one face record; size totals both.
 */
package com.telvozo.access.card;

/**
 * 注册信息实体类(图片或特征数据)
 */
final class FaceEntry {

  byte[] headerBytes;
  byte[] bodyBytes;

  public final int size() {
    return headerBytes.length + bodyBytes.length;
  }
}
