/*
 * Declares SentMessage as an empty model class with no fields or behavior.
 */
package net.dorrilin.common.model;

public class SentMessage {
}
