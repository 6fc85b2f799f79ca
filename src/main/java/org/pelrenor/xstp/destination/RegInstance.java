/*
 * Holds one client registration: the participant to deliver to, its client information, an
 * optional selector, a starting message ID, and the data messages sent to it that still await
 * acknowledgement, keyed by ack ID.
 */
package org.pelrenor.xstp.destination;

import java.util.Enumeration;
import java.util.Hashtable;

import org.pelrenor.util.Open3GUID;
import org.pelrenor.xstp.base.Participant;
import org.pelrenor.xstp.message.XSTPClient;
import org.pelrenor.xstp.message.XSTPData;
import org.pelrenor.xstp.message.selector.MessageSelector;

class RegInstance {

  Participant _participant;
  XSTPClient _clientInfo;
  long _messageID;
  MessageSelector _selector;
  Hashtable _ackIDs;

  RegInstance() {
    _ackIDs = new Hashtable();
    _messageID = 0;
  }

  RegInstance(Participant p, XSTPClient cInfo) {
    _ackIDs = new Hashtable();
    _participant = p;
    _clientInfo = cInfo;
    _messageID = 0;
  }

  RegInstance(Participant p, XSTPClient cInfo, MessageSelector selector) {
    _ackIDs = new Hashtable();
    _participant = p;
    _clientInfo = cInfo;
    _selector = selector;
    _messageID = 0;
  }

  RegInstance(Participant p, XSTPClient cInfo, MessageSelector selector,
      long id) {
    _ackIDs = new Hashtable();
    _participant = p;
    _clientInfo = cInfo;
    _selector = selector;
    _messageID = id;
  }

  Enumeration getAckIDs() {
    return _ackIDs.keys();
  }

  Enumeration getMessages() {
    return _ackIDs.elements();
  }

  /**
   * A second message under the same ack ID replaces the first; Hashtable rejects a null key or
   * value with NullPointerException.
   */
  void addExpectedAck(Open3GUID ackID, XSTPData msg) {
    _ackIDs.put(ackID, msg);
  }

  /**
   * Returns null when the ack ID is unknown or was already acknowledged, so a repeated ack finds
   * nothing.
   */
  XSTPData ackMessage(Open3GUID ackID) {
    return (XSTPData)_ackIDs.remove(ackID);
  }

  void removeAcks() {
    _ackIDs.clear();
  }
}
