/*
 * Stand-in for linphone's LinphoneCall (types only).
 */
package org.linphone.core;

public interface LinphoneCall {
    final class State {
    }
}
