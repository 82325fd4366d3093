/*
 * Stand-in for linphone's LinphoneCore (types only).
 */
package org.linphone.core;

public interface LinphoneCore {
    final class RegistrationState {
    }

    final class GlobalState {
    }
}
