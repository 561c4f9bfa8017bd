/*
 * Cross-process interface with five calls: create a connection, connect, log in with a user id and
 * domain, disconnect, and send a Message. Stub is the receiving side: onTransact checks the
 * interface token, reads arguments in the order Proxy wrote them, calls the implementation and
 * writes the results. Proxy is the calling side: each method writes the token and arguments into a
 * Parcel, transacts with the matching code and reads back the result. asInterface hands back the
 * local object when caller and service share a process, and a Proxy otherwise.
 */
package org.galdarix.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.galdarix.bean.Message;

public interface IXmppManager
  extends IInterface
{
  public abstract void createConnection()
    throws RemoteException;
  
  public abstract boolean connect()
    throws RemoteException;
  
  public abstract boolean login(long userId, String domain)
    throws RemoteException;
  
  public abstract boolean disconnect()
    throws RemoteException;
  
  public abstract void sendMessage(Message message)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IXmppManager
  {
    private static final String DESCRIPTOR = "org.galdarix.aidl.IXmppManager";
    /**
     * These codes are shared by onTransact and Proxy; changing one side without the other sends
     * calls to the wrong method.
     */
    static final int TRANSACTION_createConnection = 1;
    static final int TRANSACTION_connect = 2;
    static final int TRANSACTION_login = 3;
    static final int TRANSACTION_disconnect = 4;
    static final int TRANSACTION_sendMessage = 5;
    
    public Stub()
    {
      // Registers this object under the descriptor, so queryLocalInterface finds it within the
      // same process.
      attachInterface(this, "org.galdarix.aidl.IXmppManager");
    }
    
    public static IXmppManager asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      // On a local hit nothing is parceled: the caller gets the implementation itself, and calls
      // run directly on the caller's thread.
      IInterface iin = obj.queryLocalInterface("org.galdarix.aidl.IXmppManager");
      if ((iin != null) && ((iin instanceof IXmppManager))) {
        return (IXmppManager)iin;
      }
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // Descriptor query: it answers with the interface name and does no token check.
      case 1598968902: 
        reply.writeString("org.galdarix.aidl.IXmppManager");
        return true;
      case 1: 
        data.enforceInterface("org.galdarix.aidl.IXmppManager");
        createConnection();
        reply.writeNoException();
        return true;
      case 2: 
      {
        data.enforceInterface("org.galdarix.aidl.IXmppManager");
        boolean _result = connect();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 3: 
      {
        data.enforceInterface("org.galdarix.aidl.IXmppManager");
        // Reads must follow the Proxy's write order: the long user id first, then the domain
        // string.
        long _arg0 = data.readLong();
        String _arg1 = data.readString();
        boolean _result = login(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 4: 
      {
        data.enforceInterface("org.galdarix.aidl.IXmppManager");
        boolean _result = disconnect();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 5: 
      {
        data.enforceInterface("org.galdarix.aidl.IXmppManager");
        Message _arg0;
        // An int flag comes before the Message: 0 means null, and any other value means a Message
        // follows.
        if (data.readInt() != 0) {
          _arg0 = (Message)Message.CREATOR.createFromParcel(data);
        } else {
          _arg0 = null;
        }
        sendMessage(_arg0);
        reply.writeNoException();
        // The Message is written back after the call, so changes the implementation made to it
        // reach the caller through readFromParcel.
        if (_arg0 != null)
        {
          reply.writeInt(1);
          _arg0.writeToParcel(reply, 1);
        }
        else
        {
          reply.writeInt(0);
        }
        return true;
      }
      }
      return super.onTransact(code, data, reply, flags);
    }
    
    private static class Proxy
      implements IXmppManager
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor()
      {
        return "org.galdarix.aidl.IXmppManager";
      }
      
      public void createConnection()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("org.galdarix.aidl.IXmppManager");
          this.mRemote.transact(1, _data, _reply, 0);
          // readException rethrows any exception the remote side recorded in the reply before any
          // result is read.
          _reply.readException();
        }
        finally
        {
          // Parcels come from a shared pool and are returned in finally, even when transact
          // throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public boolean connect()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try
        {
          _data.writeInterfaceToken("org.galdarix.aidl.IXmppManager");
          this.mRemote.transact(2, _data, _reply, 0);
          _reply.readException();
          // Booleans travel as ints: any non-zero value reads as true.
          _result = 0 != _reply.readInt();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      
      public boolean login(long userId, String domain)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try
        {
          _data.writeInterfaceToken("org.galdarix.aidl.IXmppManager");
          _data.writeLong(userId);
          _data.writeString(domain);
          this.mRemote.transact(3, _data, _reply, 0);
          _reply.readException();
          _result = 0 != _reply.readInt();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      
      public boolean disconnect()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try
        {
          _data.writeInterfaceToken("org.galdarix.aidl.IXmppManager");
          this.mRemote.transact(4, _data, _reply, 0);
          _reply.readException();
          _result = 0 != _reply.readInt();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      
      public void sendMessage(Message message)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("org.galdarix.aidl.IXmppManager");
          if (message != null)
          {
            _data.writeInt(1);
            message.writeToParcel(_data, 0);
          }
          else
          {
            _data.writeInt(0);
          }
          this.mRemote.transact(5, _data, _reply, 0);
          _reply.readException();
          // The reply flag is non-zero only when a non-null message was sent, so message is
          // non-null when readFromParcel runs.
          if (0 != _reply.readInt()) {
            message.readFromParcel(_reply);
          }
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
