/*
 * Wraps one native event record, reachable only through the raw address in swigCPtr. Every getter
 * and setter passes that address and this wrapper to AiPN_3CSJNI. Files and file elements come
 * back as non-owning st_AiPN_3CS_File wrappers.
 */
package com.cs2;

public class st_AiPN_3CS_Event {
  /**
   * Zero means no native object. It is set to 0 by delete, after which accessors pass address 0.
   */
  private transient long swigCPtr;
  /**
   * True only for wrappers made by the public constructor, which allocates the native record.
   */
  protected transient boolean swigCMemOwn;

  protected st_AiPN_3CS_Event(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(st_AiPN_3CS_Event obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native record only if this wrapper owns it, clearing the flag before the free. It
   * then zeroes the address, so a second call, or finalize after an explicit delete, does nothing.
   * Being synchronized keeps two threads from freeing the record twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        AiPN_3CSJNI.delete_st_AiPN_3CS_Event(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setUTCT(long value) {
    AiPN_3CSJNI.st_AiPN_3CS_Event_UTCT_set(swigCPtr, this, value);
  }

  public long getUTCT() {
    return AiPN_3CSJNI.st_AiPN_3CS_Event_UTCT_get(swigCPtr, this);
  }

  public void setFiles(st_AiPN_3CS_File value) {
    AiPN_3CSJNI.st_AiPN_3CS_Event_Files_set(swigCPtr, this, st_AiPN_3CS_File.getCPtr(value), value);
  }

  /**
   * Builds a new non-owning wrapper on each call, or returns null when the native address is 0.
   */
  public st_AiPN_3CS_File getFiles() {
    long cPtr = AiPN_3CSJNI.st_AiPN_3CS_Event_Files_get(swigCPtr, this);
    return (cPtr == 0) ? null : new st_AiPN_3CS_File(cPtr, false);
  }

  public void setNumFiles(long value) {
    AiPN_3CSJNI.st_AiPN_3CS_Event_numFiles_set(swigCPtr, this, value);
  }

  public long getNumFiles() {
    return AiPN_3CSJNI.st_AiPN_3CS_Event_numFiles_get(swigCPtr, this);
  }

  public void setPPushContent(String value) {
    AiPN_3CSJNI.st_AiPN_3CS_Event_pPushContent_set(swigCPtr, this, value);
  }

  public String getPPushContent() {
    return AiPN_3CSJNI.st_AiPN_3CS_Event_pPushContent_get(swigCPtr, this);
  }

  public void setContentSize(long value) {
    AiPN_3CSJNI.st_AiPN_3CS_Event_ContentSize_set(swigCPtr, this, value);
  }

  public long getContentSize() {
    return AiPN_3CSJNI.st_AiPN_3CS_Event_ContentSize_get(swigCPtr, this);
  }

  /**
   * Index i goes to the native side without a bounds check here.
   */
  public st_AiPN_3CS_File get_File_element(int i) {
    long cPtr = AiPN_3CSJNI.st_AiPN_3CS_Event_get_File_element(swigCPtr, this, i);
    return (cPtr == 0) ? null : new st_AiPN_3CS_File(cPtr, false);
  }

  public st_AiPN_3CS_Event() {
    this(AiPN_3CSJNI.new_st_AiPN_3CS_Event(), true);
  }

}
