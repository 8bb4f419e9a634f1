/*
 * Defines a one-method binder contract that pushes a result code and an optional Bundle, in the
 * usual stub and proxy shape. The stub receives transactions and unpacks them into
 * onReceiveResult, the proxy packs calls into one-way transactions on a remote binder, and
 * asInterface chooses between the two. Both sides must agree on the descriptor and on the field
 * order: interface token, result code, a 1 or 0 presence flag, then the bundle.
 */
package app.result.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that delivers a result code and an optional bundle to a receiver.
 */
public interface ResultReceiverInterface extends IInterface
{
    void onReceiveResult( int resultCode, Bundle resultData ) throws RemoteException;

    abstract class ResultReceiverStub extends Binder implements ResultReceiverInterface
    {
        /**
         * Interface token checked on every incoming send; a caller that writes a different token
         * fails enforceInterface.
         */
        private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";
        static final int TRANSACTION_send     = 1;

        public ResultReceiverStub()
        {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process finds it and calls skip parceling.
            attachInterface( this, DESCRIPTOR );
        }

        public static ResultReceiverInterface asInterface( IBinder binder )
        {
            if ( binder == null )
            {
                return null;
            }

            // This is non-null only when the binder is a local stub; calls then go straight to it,
            // otherwise through a new proxy.
            IInterface iin = binder.queryLocalInterface( DESCRIPTOR );

            return ( iin != null && iin instanceof ResultReceiverInterface )
                   ? (ResultReceiverInterface) iin
                   : new ResultReceiverProxy( binder );
        }

        public static ResultReceiverInterface getDefaultImpl()
        {
            return ResultReceiverProxy.defaultImpl;
        }

        @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException
        {
            switch ( code )
            {
                case TRANSACTION_send:
                    data.enforceInterface( DESCRIPTOR );

                    // Reads in the proxy's write order, code first and then the presence flag; a
                    // flag of 0 gives a null bundle and any other value parses one.
                    onReceiveResult( data.readInt(),
                                     0 != data.readInt() ? Bundle.CREATOR.createFromParcel( data ) : null );
                    return true;

                // Answers the framework's descriptor query with the same token used for
                // enforcement.
                case INTERFACE_TRANSACTION:
                    reply.writeString( DESCRIPTOR );
                    return true;
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact( code, data, reply, flags );
        }

        @Override // android.os.IInterface
        public IBinder asBinder()
        {
            return this;
        }

        private static class ResultReceiverProxy implements ResultReceiverInterface
        {
            /**
             * Fallback receiver, used only when a transaction reports failure.
             */
            public static ResultReceiverInterface defaultImpl;

            private IBinder remote;

            ResultReceiverProxy( IBinder remote )
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            @Override
            public void onReceiveResult( int resultCode, Bundle resultData ) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken( DESCRIPTOR );
                    data.writeInt( resultCode );
                    if ( resultData != null )
                    {
                        data.writeInt( 1 );
                        resultData.writeToParcel( data, 0 );
                    } else
                    {
                        data.writeInt( 0 );
                    }

                    // FLAG_ONEWAY returns without waiting, so no reply parcel is needed. If
                    // transact returns false and a default implementation is set, the result goes
                    // to that implementation instead.
                    if ( remote.transact( TRANSACTION_send, data, null, FLAG_ONEWAY )
                         || null == ResultReceiverStub.getDefaultImpl() )
                    {
                        return;
                    }

                    ResultReceiverStub.getDefaultImpl().onReceiveResult( resultCode, resultData );

                } finally
                {
                    // The parcel is recycled on every path, including a RemoteException thrown by
                    // transact.
                    data.recycle();
                }
            }
        }
    }
}
