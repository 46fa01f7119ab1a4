/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.selmetix.chesshall.ipc;
/**
 * The hall's logged-in identity, for games that carry the payment SDK. The method order fixes
 * the transaction codes, so games built against this file must keep it.
 */
public interface IChessHallService extends android.os.IInterface
{
  /** Default implementation for IChessHallService. */
  public static class Default implements com.selmetix.chesshall.ipc.IChessHallService
  {
    /**
     * Every getter of this fallback answers null. It takes part in calls only once registered
     * through Stub.setDefaultImpl, and then only for transactions the remote side does not handle.
     */
    @Override public java.lang.String getUserId() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getAccessToken() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getUserName() throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getAvaterNo() throws android.os.RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      // With no binder behind it, this object cannot be sent to another process.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.selmetix.chesshall.ipc.IChessHallService
  {
    /**
     * The proxy writes this as the interface token and onTransact checks it, so a parcel meant for
     * another interface is refused.
     */
    private static final java.lang.String DESCRIPTOR = "com.selmetix.chesshall.ipc.IChessHallService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering itself lets queryLocalInterface find this object, which asInterface relies on
      // to avoid a proxy inside the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.selmetix.chesshall.ipc.IChessHallService interface,
     * generating a proxy if needed.
     */
    public static com.selmetix.chesshall.ipc.IChessHallService asInterface(android.os.IBinder obj)
    {
      // A null binder gives a null service rather than a proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.selmetix.chesshall.ipc.IChessHallService))) {
        // In the same process the service object itself is returned, so calls run directly with no
        // parceling.
        return ((com.selmetix.chesshall.ipc.IChessHallService)iin);
      }
      // In another process, a new Proxy turns each call into a transaction on obj.
      return new com.selmetix.chesshall.ipc.IChessHallService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // The system's descriptor query, answered without checking a token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_getUserId:
        {
          // Throws SecurityException before the getter runs when the caller's token differs from
          // this descriptor.
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getUserId();
          // The status goes before the string, which is the order Proxy reads them back with
          // readException and readString. A null result travels as null.
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getAccessToken:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getAccessToken();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getUserName:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getUserName();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getAvaterNo:
        {
          data.enforceInterface(descriptor);
          java.lang.String _result = this.getAvaterNo();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        default:
        {
          // Unknown codes go to Binder, which returns false for a code it does not recognise, and
          // that lets the proxy's default fallback apply.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * On the client side, each getter takes two pooled parcels, writes the token, makes a blocking
     * transaction with flags 0, and reads the status and then the string.
     */
    private static class Proxy implements com.selmetix.chesshall.ipc.IChessHallService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public java.lang.String getUserId() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // false means the remote side did not handle the code. A registered default then
          // answers, and without one the reply is read as usual.
          boolean _status = mRemote.transact(Stub.TRANSACTION_getUserId, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getUserId();
          }
          // Rethrows an exception the service reported through the reply, and finally still
          // recycles both parcels.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          // Recycled on every path, the early default return included, so neither parcel may be
          // touched after this method.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Same steps as getUserId, with this method's own transaction code and default fallback. The
       * getters below follow the same pattern.
       */
      @Override public java.lang.String getAccessToken() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAccessToken, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAccessToken();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getUserName() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getUserName, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getUserName();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getAvaterNo() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAvaterNo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAvaterNo();
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * One fallback shared by all proxies of this interface in the process, set through
       * setDefaultImpl.
       */
      public static com.selmetix.chesshall.ipc.IChessHallService sDefaultImpl;
    }
    /**
     * Example: getUserName is sent as FIRST_CALL_TRANSACTION + 2, so stub and proxy agree only
     * while both are built from this same method list.
     */
    static final int TRANSACTION_getUserId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getAccessToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getUserName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getAvaterNo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    public static boolean setDefaultImpl(com.selmetix.chesshall.ipc.IChessHallService impl) {
      // Only the first non-null implementation is kept. Later calls, and null, return false and
      // change nothing.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.selmetix.chesshall.ipc.IChessHallService getDefaultImpl() {
      // Read by every Proxy getter whose transaction came back unhandled, and null until
      // setDefaultImpl succeeds.
      return Stub.Proxy.sDefaultImpl;
    }
  }
  /**
   * Each call may block on the serving process, so a caller on the main thread waits for its
   * answer. RemoteException reports a failed cross-process call.
   */
  public java.lang.String getUserId() throws android.os.RemoteException;
  public java.lang.String getAccessToken() throws android.os.RemoteException;
  public java.lang.String getUserName() throws android.os.RemoteException;
  public java.lang.String getAvaterNo() throws android.os.RemoteException;
}
