/*
 * Keeps a local SQLite queue of driver actions waiting to be sent, plus a key-value cache of
 * server responses. Each enqueue method writes a pending_actions row keyed by a request id, and
 * the JSON variants also copy that id into the payload as client_request_id. Document enqueues
 * first copy the picked file into app storage. A sync pass reads the oldest rows with pending,
 * then calls done to delete a row and its file, or failed to count the attempt and keep the row.
 */
package com.belnovia.driver;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class OfflineStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "foxdriver_offline.db";
    private static final int DB_VERSION = 1;

    OfflineStore(Context context) {
        // The application context is passed so the helper does not keep a shorter-lived Activity
        // or Service alive.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override public void onCreate(final SQLiteDatabase database) {
        // request_id is UNIQUE, so enqueuing the same id twice leaves one row; the file columns
        // are only filled for document rows.
        database.execSQL("CREATE TABLE pending_actions ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "request_id TEXT NOT NULL UNIQUE,"
            + "type TEXT NOT NULL,"
            + "order_id INTEGER NOT NULL,"
            + "payload TEXT NOT NULL DEFAULT '{}',"
            + "file_path TEXT,"
            + "file_name TEXT,"
            + "mime TEXT,"
            + "doc_type TEXT,"
            + "attempts INTEGER NOT NULL DEFAULT 0,"
            + "last_error TEXT,"
            + "created_at INTEGER NOT NULL"
            + ")");
        // Serves the ORDER BY in pending, where rows created in the same millisecond fall back to
        // insertion id.
        database.execSQL("CREATE INDEX idx_pending_created ON pending_actions(created_at,id)");
        database.execSQL("CREATE TABLE response_cache ("
            + "cache_key TEXT PRIMARY KEY,"
            + "payload TEXT NOT NULL,"
            + "updated_at INTEGER NOT NULL"
            + ")");
    }

    @Override public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
    }

    /**
     * A null or empty requestId gets a fresh UUID. Reusing an id adds no second row because
     * CONFLICT_IGNORE drops the insert, and the same id is returned either way; the caller's
     * payload object is modified in place.
     */
    String enqueueJson(final String requestId, final int orderId, final JSONObject payload) {
        String id = requestId == null || requestId.isEmpty() ? UUID.randomUUID().toString() : requestId;
        try { payload.put("client_request_id", id); } catch (final Exception ignored) {}
        ContentValues values = base(id, "order_json", orderId, payload.toString());
        getWritableDatabase().insertWithOnConflict("pending_actions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return id;
    }

    /**
     * Unlike the order variant, a rejected insert is checked: an existing row with this request id
     * counts as queued, otherwise the call throws instead of returning an id.
     */
    String enqueueChatJson(final String requestId, final JSONObject payload) {
        String id = requestId == null || requestId.isEmpty() ? UUID.randomUUID().toString() : requestId;
        try { payload.put("client_request_id", id); } catch (final Exception ignored) {}
        // Chat rows have no order, so 0 fills the NOT NULL order_id column.
        ContentValues values = base(id, "chat_json", 0, payload.toString());
        long inserted = getWritableDatabase().insertWithOnConflict("pending_actions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (inserted < 0) {
            try (Cursor existing = getReadableDatabase().rawQuery(
                    "SELECT id FROM pending_actions WHERE request_id=?",
                    new String[]{id})) {
                if (!existing.moveToFirst()) throw new IllegalStateException("chat_queue_failed");
            }
        }
        return id;
    }

    String enqueueVehicleJson(final String requestId, final JSONObject payload) {
        String id = requestId == null || requestId.isEmpty() ? UUID.randomUUID().toString() : requestId;
        try { payload.put("client_request_id", id); } catch (final Exception ignored) {}
        ContentValues values = base(id, "vehicle_json", 0, payload.toString());
        getWritableDatabase().insertWithOnConflict("pending_actions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return id;
    }

    String enqueueFile(final Context context, final int orderId, final Uri source, final String docType)
            throws Exception {
        return enqueueFile(context, orderId, source, docType, null);
    }

    String enqueueFile(final Context context, final int orderId, final Uri source, final String docType, final String suggestedName)
            throws Exception {
        // Each document gets a new UUID, which also names the copied file.
        final String requestId = UUID.randomUUID().toString();
        ContentResolver resolver = context.getContentResolver();
        // A blank suggestedName falls back to the provider's display name, and that in turn to a
        // fixed default.
        final String fileName = suggestedName == null || suggestedName.trim().isEmpty() ? displayName(resolver, source) : suggestedName.trim();
        String mime = resolver.getType(source);
        if (mime == null || mime.isEmpty()) mime = "application/octet-stream";

        File directory = new File(context.getFilesDir(), "offline_uploads");
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("offline_directory_failed");
        // Only the extension reaches the stored name, cut down to letters, digits and dots: "scan
        // 1.P@DF" gives ".P@DF", cleaned to ".PDF", so the copy is "<uuid>.PDF"; a name with no
        // dot gives just the UUID.
        String safeSuffix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
        File target = new File(directory, requestId + safeSuffix.replaceAll("[^A-Za-z0-9.]", ""));
        try (InputStream input = resolver.openInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            if (input == null) throw new IllegalStateException("file_open_failed");
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } catch (final Exception error) {
            // A copy that failed leaves no empty or partial file behind.
            target.delete();
            throw error;
        }

        // Document rows keep an empty JSON object as payload; the upload details live in the file
        // columns.
        ContentValues values = base(requestId, "document", orderId, "{}");
        values.put("file_path", target.getAbsolutePath());
        values.put("file_name", fileName);
        values.put("mime", mime);
        values.put("doc_type", docType == null ? "Dokument kierowcy" : docType);
        long inserted = getWritableDatabase().insertWithOnConflict("pending_actions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // If the row cannot be written, the copied file is removed so no copy is left without a
        // queue entry.
        if (inserted < 0) {
            target.delete();
            throw new IllegalStateException("queue_insert_failed");
        }
        return requestId;
    }

    /**
     * created_at is wall-clock milliseconds and sets the row's place in the sync order.
     */
    private ContentValues base(final String requestId, final String type, final int orderId, final String payload) {
        ContentValues values = new ContentValues();
        values.put("request_id", requestId);
        values.put("type", type);
        values.put("order_id", orderId);
        values.put("payload", payload);
        values.put("created_at", System.currentTimeMillis());
        return values;
    }

    /**
     * Returns at most limit rows, oldest first; an empty queue gives an empty list.
     */
    List<Item> pending(final int limit) {
        ArrayList<Item> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("pending_actions", null, null, null, null, null,
                "created_at ASC,id ASC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                result.add(new Item(
                    cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("request_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("type")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("order_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("payload")),
                    cursor.getString(cursor.getColumnIndexOrThrow("file_path")),
                    cursor.getString(cursor.getColumnIndexOrThrow("file_name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("mime")),
                    cursor.getString(cursor.getColumnIndexOrThrow("doc_type"))
                ));
            }
        }
        return result;
    }

    int pendingCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM pending_actions", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Deletes by row id, then removes the copied upload file if the row has one; JSON rows have no
     * file_path and skip that step.
     */
    void done(final Item item) {
        getWritableDatabase().delete("pending_actions", "id=?", new String[]{String.valueOf(item.id)});
        if (item.filePath != null && !item.filePath.isEmpty()) {
            new File(item.filePath).delete();
        }
    }

    /**
     * The row stays for a later pass, with attempts raised by one and the error text stored, or
     * sync_failed when none is given.
     */
    void failed(final Item item, final String error) {
        getWritableDatabase().execSQL("UPDATE pending_actions SET attempts=attempts+1,last_error=? WHERE id=?",
            new Object[]{error == null ? "sync_failed" : error, item.id});
    }

    /**
     * CONFLICT_REPLACE overwrites any earlier payload for the same key and refreshes updated_at.
     */
    void cache(final String key, final JSONObject payload) {
        ContentValues values = new ContentValues();
        values.put("cache_key", key);
        values.put("payload", payload.toString());
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("response_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null both when the key is missing and when the stored text is not valid JSON.
     */
    JSONObject cached(final String key) {
        try (Cursor cursor = getReadableDatabase().query("response_cache", new String[]{"payload"},
                "cache_key=?", new String[]{key}, null, null, null)) {
            if (cursor.moveToFirst()) return new JSONObject(cursor.getString(0));
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * A null cursor, no row, a blank name or a query error all fall back to a fixed default name.
     */
    private static String displayName(final ContentResolver resolver, final Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) return name;
            }
        } catch (Exception ignored) {}
        return "dokument";
    }

    /**
     * Snapshot of one pending_actions row as read by pending; the file fields are null for JSON
     * rows, and id is what done and failed use to find the row again.
     */
    static final class Item {
        final long id;
        final String requestId;
        final String type;
        final int orderId;
        final String payload;
        final String filePath;
        final String fileName;
        final String mime;
        final String docType;

        Item(final long id, final String requestId, final String type, final int orderId,
             final String payload, final String filePath, final String fileName,
             final String mime, final String docType) {
            this.id = id;
            this.requestId = requestId;
            this.type = type;
            this.orderId = orderId;
            this.payload = payload;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mime = mime;
            this.docType = docType;
        }
    }
}
