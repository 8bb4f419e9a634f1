/*
 * Lets a result callback cross process boundaries inside a Parcel. Writing an instance to a parcel
 * creates a binder stub on first use, and each call the stub receives ends in onResult, posted to
 * the handler when one is set and run directly otherwise. Reading the parcel back builds an
 * instance that holds an interface to that same binder. The lazy creation and the write run under
 * the instance's own monitor.
 */
package app.result.ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable receiver whose results arrive through a binder.
 */
@SuppressLint( "BanParcelableUsage" )
public class ParcelableResultReceiver implements Parcelable
{
    /**
     * Android's parcel factory; each read builds a new instance from the strong binder that
     * writeToParcel stored.
     */
    public static final Creator<ParcelableResultReceiver> CREATOR = new Creator<ParcelableResultReceiver>()
    {
        @Override
        public ParcelableResultReceiver createFromParcel( Parcel in )
        {
            return new ParcelableResultReceiver( in );
        }

        @Override
        public ParcelableResultReceiver[] newArray( int size )
        {
            return new ParcelableResultReceiver[ size ];
        }
    };
    /**
     * When non-null, results are posted to this handler's thread instead of running on the binder
     * thread that delivered them.
     */
    final Handler handler;

    /**
     * Holds either the stub created on first write or the interface read from a parcel; it is null
     * until one of these happens.
     */
    ResultReceiverInterface receiver;

    ParcelableResultReceiver( Parcel in )
    {
        handler = null;

        // asInterface returns the stub itself when the binder lives in this process and a proxy
        // otherwise; a null binder leaves receiver null.
        receiver =
                ResultReceiverInterface.ResultReceiverStub.asInterface( in.readStrongBinder() );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        // Locking stops two concurrent writes from each creating a stub, which would split results
        // across two binders.
        synchronized ( this )
        {
            if ( null == receiver )
            {
                receiver = new LocalResultReceiver();
            }

            out.writeStrongBinder( receiver.asBinder() );
        }
    }

    /**
     * Called when a result is delivered.
     *
     * @param resultCode The Result.
     * @param resultData Any additional data provided.
     */
    protected void onResult( int resultCode, Bundle resultData )
    {
    }

    class LocalResultReceiver extends ResultReceiverInterface.ResultReceiverStub
    {
        @Override
        public void onReceiveResult( int resultCode, Bundle resultData )
        {
            if ( handler != null )
            {
                handler.post( new ResultRunnable( resultCode, resultData ) );
            } else
            {
                onResult( resultCode, resultData );
            }
        }
    }

    /**
     * Carries one result to the handler's thread and then calls the enclosing receiver's onResult.
     */
    class ResultRunnable implements Runnable
    {
        final int    resultCode;
        final Bundle resultData;

        ResultRunnable( int resultCode, Bundle resultData )
        {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void run()
        {
            ParcelableResultReceiver.this.onResult( resultCode, resultData );
        }
    }
}
