/*
 * Stand-in for linphone's LinphoneSimpleListener (obfuscated as org.linphone.c) with its nested
 * LinphoneServiceListener (c.f), which IntercomService implements.
 */
package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Nested f lists the registration and call callbacks; c itself declares no methods.
 */
public interface c {
    interface f extends c {
        void onRegistrationStateChanged(LinphoneCore.RegistrationState state, String message);

        void tryingNewOutgoingCallButAlreadyInCall();

        void tryingNewOutgoingCallButCannotGetCallParameters();

        void tryingNewOutgoingCallButWrongDestinationAddress();

        void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);

        void onCallEncryptionChanged(LinphoneCall call, boolean encrypted, String authenticationToken);

        void onDisplayStatus(String message);

        void onGlobalStateChanged(LinphoneCore.GlobalState state, String message);
    }
}
