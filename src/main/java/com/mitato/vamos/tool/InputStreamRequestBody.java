/*
 * An OkHttp request body that streams the bytes behind a content or file Uri straight from the
 * ContentResolver, without buffering the whole file. getFileMetaData gathers the name, size, path
 * and MIME type, and the constructor requires it to succeed. The content type comes from the
 * resolver, falling back to application/octet-stream, and the length is reported as unknown.
 */
package com.mitato.vamos.tool;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.mitato.vamos.activity.Txt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import renlalio.option.Option;

public class InputStreamRequestBody extends RequestBody {

    public static class FileMetaData {
        public String displayName;
        public long size;
        public String path;
        public String mimeType;

        @Override
        public String toString() {
            return "name : " + displayName + " ; size : " + size + " ; path : " + path + " ; mime : " + mimeType;
        }
    }

    public static FileMetaData getFileMetaData (Context context, Uri uri) {
        FileMetaData fileMetaData = new FileMetaData();
        // A file: Uri is read from the file system directly, and mimeType stays null on this path.
        if("file".equalsIgnoreCase(uri.getScheme())){
            File file = new File((Objects.requireNonNull(uri.getPath())));
            fileMetaData.displayName = file.getName();
            fileMetaData.size = file.length();
            fileMetaData.path = file.getPath();
            return fileMetaData;
        }

        ContentResolver contentResolver = context.getContentResolver();

        //Запросим данные о файле через ContentResolver
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {

            // If the query or a read throws, the error is logged and the method returns null, and
            // so does a missing or empty cursor.
            fileMetaData.mimeType = contentResolver.getType(uri);

            //Если данные действительны
            if(cursor != null && cursor.moveToFirst()) {
                //Получить название и размер файла

                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                fileMetaData.displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                if (!cursor.isNull(sizeIndex))
                    fileMetaData.size = cursor.getLong(sizeIndex);
                else
                    fileMetaData.size = -1;
                try {
                    // When the provider has no DATA column, getColumnIndexOrThrow throws; the
                    // error is logged and path stays null, while the other fields are still
                    // returned.
                    fileMetaData.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                } catch (Exception e) {
                    Txt.des(e);
                }

                return fileMetaData;
            }
        } catch (Exception e) {
            Txt.des(e);
        }
        //Если не удалось получить данные, null
        return null;
    }

    protected final Uri uri;
    public String getName () {
        return fileMetaData.displayName;
    }
    protected final FileMetaData fileMetaData;
    protected final MediaType mediaType;
    protected final Context context;

    public InputStreamRequestBody(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        // Fails fast with a NullPointerException when the metadata can't be read, so an unreadable
        // Uri never becomes a body.
        this.fileMetaData = Objects.requireNonNull(getFileMetaData(context, uri));
        this.mediaType = MediaType.parse(Option.ofObj(context.getContentResolver().getType(uri))
                .orDefault(() -> "application/octet-stream"));
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        // Returning -1 tells OkHttp the length is unknown, so the body goes out without a
        // Content-Length even when fileMetaData.size is known.
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source;
        // A new stream is opened on every call, so the same body can be written more than once,
        // for example on a retry.
        InputStream iStream = context.getContentResolver().openInputStream(getUri());
        if (iStream != null)
            source = Okio.source(iStream);
        else
            throw new IOException("InputStream is null!");
        // The source closes the input stream, whether the write ends or fails.
        try {
            sink.writeAll(source);
        } finally {
            source.close();
        }
    }

    protected Uri getUri () {
        return uri;
    }

    public static class Image extends InputStreamRequestBody {

        protected final boolean compressed;

        public Image(Context context, Uri uri, boolean compress) {
            super(context, uri);
            this.compressed = compress;
        }
    }

}
