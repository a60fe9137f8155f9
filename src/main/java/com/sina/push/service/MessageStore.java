/*
 * Records the id of each push message in the pushdata table and reports whether an id is already
 * there. All database access holds this object's lock, so contains and insert cannot use the
 * handle while stop closes it. insert writes the row and then passes the envelope to the owning
 * service's dispatcher.
 */
package com.sina.push.service;

import android.app.Service;
import android.content.ContentValues;
import android.database.Cursor;

import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.DataBaseHelper;
import com.sina.push.service.message.MessageEnvelope;
import com.sina.push.service.message.PacketEnvelope;

/**
 * Remembers the ids of received push messages (table pushdata) so none is delivered twice, and
 * passes each new message on to the MessageDispatcher.
 */
public class MessageStore {
    private final Service service;
    private DataBaseHelper db;

    public MessageStore(Service service) {
        this.service = service;
    }

    public synchronized void start() {
        db = new DataBaseHelper(service.getApplicationContext());
    }

    public synchronized void stop() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public synchronized boolean contains(String id) {
        // Before start, after stop, or for a null id, the answer is false, so the message counts
        // as unseen.
        if (db == null || id == null) {
            return false;
        }
        // try-with-resources closes the cursor even if the query result is read with an exception.
        try (Cursor cursor = db.getReadableDatabase().query(Const.TABLENAME_PUSHDATA, null,
                Const.KEY_MSGID + "=?", new String[]{id}, null, null, null)) {
            return cursor.getCount() > 0;
        }
    }

    public void insert(MessageEnvelope envelope) {
        // Only the database work is under the lock; dispatching happens after it is released.
        synchronized (this) {
            // With no open database, the method returns here, so the envelope is neither recorded
            // nor dispatched.
            if (db == null) {
                return;
            }
            // Envelopes of other types get no row but are still dispatched, so only push messages
            // are recorded for duplicate checks.
            if (envelope instanceof PacketEnvelope) {
                ContentValues values = new ContentValues();
                // The MPS unique id is stored in the KEY_MSGID column, the same column contains
                // matches against.
                values.put(Const.KEY_MSGID, ((PacketEnvelope) envelope).getPacket().getMPS().getUniqID());
                db.getWritableDatabase().insert(Const.TABLENAME_PUSHDATA, null, values);
            }
        }
        MessageDispatcher dispatcher = service instanceof SinaPushNewService
                ? ((SinaPushNewService) service).getMessageDispatcher() : ((SinaPushService) service).getMessageDispatcher();
        if (dispatcher != null) {
            dispatcher.dispatch(envelope);
        }
    }
}
