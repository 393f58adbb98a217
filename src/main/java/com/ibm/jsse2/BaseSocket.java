/*
 * Holds the socket that records travel on and maps TLS alert codes to names and to JSSE exception
 * types. createException picks a message from the caller, the cause or the alert name, then lets
 * createAlertException choose the exception class. The static helpers are shared by both
 * connection kinds.
 */
package com.ibm.jsse2;

import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

/**
 * Base of the SSL socket: the socket the records travel on, and the
 * alert names and alert exceptions both connections use.
 */
abstract class BaseSocket
  extends SSLSocket
{
  // the socket the records are read from and written to; this when not layered
  final Socket self;

  // whether an end of stream without close_notify is an error
  boolean requireCloseNotify = false;

  /**
   * A socket that carries its own records points self at itself.
   */
  BaseSocket()
  {
    self = this;
  }

  /**
   * A socket layered over another one reads and writes records through that socket.
   */
  BaseSocket(Socket socket)
  {
    self = socket;
  }

  /**
   * The exception for a fatal alert: SSLHandshakeException for handshake
   * and certificate alerts, SSLProtocolException for record and message
   * errors, SSLException for the rest.
   */
  static SSLException createAlertException(byte alert, String message)
  {
    // Codes not listed here, such as 0, 60, 71, 80, 90 and 100, fall to the plain SSLException.
    switch (alert) {
    case 40:
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    case 46:
    case 48:
    case 49:
    case 51:
      return new SSLHandshakeException(message);
    case 10:
    case 20:
    case 21:
    case 22:
    case 30:
    case 47:
    case 50:
    case 70:
      return new SSLProtocolException(message);
    default:
      return new SSLException(message);
    }
  }

  /**
   * The exception for a fatal alert raised because of cause. Without a
   * message it takes the cause's message, or else the alert name.
   */
  static SSLException createException(byte alert, Throwable cause, String message)
  {
    // Example: alert 20 with a cause that has no message becomes an SSLProtocolException reading
    // "bad_record_mac", with the cause attached.
    if (message == null) {
      if (cause != null && cause.getMessage() != null) {
        message = cause.getMessage();
      } else {
        message = alertName(alert);
      }
    }
    SSLException error = createAlertException(alert, message);
    if (cause != null) {
      error.initCause(cause);
    }
    return error;
  }

  static String alertName(byte alert)
  {
    switch (alert) {
    case 0:
      return "close_notify";
    case 10:
      return "unexpected_message";
    case 20:
      return "bad_record_mac";
    case 21:
      return "decryption_failed";
    case 22:
      return "record_overflow";
    case 30:
      return "decompression_failure";
    case 40:
      return "handshake_failure";
    case 41:
      return "no_certificate";
    case 42:
      return "bad_certificate";
    case 43:
      return "unsupported_certificate";
    case 44:
      return "certificate_revoked";
    case 45:
      return "certificate_expired";
    case 46:
      return "certificate_unknown";
    case 47:
      return "illegal_parameter";
    case 48:
      return "unknown_ca";
    case 49:
      return "access_denied";
    case 50:
      return "decode_error";
    case 51:
      return "decrypt_error";
    case 60:
      return "export_restriction";
    case 70:
      return "protocol_version";
    case 71:
      return "insufficient_security";
    case 80:
      return "internal_error";
    case 90:
      return "user_canceled";
    case 100:
      return "no_renegotiation";
    default:
      // Masking with 0xFF shows the byte as unsigned, so byte -1 reads "unknown_alert(255)".
      return "unknown_alert(" + (alert & 0xFF) + ")";
    }
  }
}
