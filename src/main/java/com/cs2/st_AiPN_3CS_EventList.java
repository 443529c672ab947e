/*
 * Wraps one native list of events, held by raw address and accessed through AiPN_3CSJNI. AiPN_3CS
 * query, release and delete calls take such a list. Event wrappers obtained from it never free
 * native memory.
 */
package com.cs2;

public class st_AiPN_3CS_EventList {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected st_AiPN_3CS_EventList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(st_AiPN_3CS_EventList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees only owned memory, then zeroes the address so repeated calls and finalize are harmless.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AiPN_3CSJNI.delete_st_AiPN_3CS_EventList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setDID(String value) {
    AiPN_3CSJNI.st_AiPN_3CS_EventList_DID_set(swigCPtr, this, value);
  }

  public String getDID() {
    return AiPN_3CSJNI.st_AiPN_3CS_EventList_DID_get(swigCPtr, this);
  }

  public void setEvents(st_AiPN_3CS_Event value) {
    AiPN_3CSJNI.st_AiPN_3CS_EventList_Events_set(swigCPtr, this, st_AiPN_3CS_Event.getCPtr(value), value);
  }

  /**
   * A fresh non-owning wrapper each call; null when the native pointer is 0.
   */
  public st_AiPN_3CS_Event getEvents() {
    long cPtr = AiPN_3CSJNI.st_AiPN_3CS_EventList_Events_get(swigCPtr, this);
    return (cPtr == 0) ? null : new st_AiPN_3CS_Event(cPtr, false);
  }

  public void setNumEvents(long value) {
    AiPN_3CSJNI.st_AiPN_3CS_EventList_numEvents_set(swigCPtr, this, value);
  }

  public long getNumEvents() {
    return AiPN_3CSJNI.st_AiPN_3CS_EventList_numEvents_get(swigCPtr, this);
  }

  /**
   * i is passed unchecked. Element wrappers have cMemoryOwn false, so deleting them does not free
   * anything.
   */
  public st_AiPN_3CS_Event get_Event_element(int i) {
    long cPtr = AiPN_3CSJNI.st_AiPN_3CS_EventList_get_Event_element(swigCPtr, this, i);
    return (cPtr == 0) ? null : new st_AiPN_3CS_Event(cPtr, false);
  }

  /**
   * Allocates a native list and takes ownership, so delete or finalize will free it.
   */
  public st_AiPN_3CS_EventList() {
    this(AiPN_3CSJNI.new_st_AiPN_3CS_EventList(), true);
  }

}
