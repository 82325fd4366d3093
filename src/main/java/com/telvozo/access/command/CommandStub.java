/*
 * Declares an empty final class with no fields or methods.
 */
package com.telvozo.access.command;

public final class CommandStub {
}
