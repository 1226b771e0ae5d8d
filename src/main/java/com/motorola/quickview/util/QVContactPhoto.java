/*
 * Opens a contact's photo stream from the contacts provider on construction and decodes it into a
 * Bitmap on request. Callers give either a contact URI or a contact id.
 */
package com.motorola.quickview.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

public class QVContactPhoto {

    private InputStream mInputStream;
    private BitmapFactory.Options mOptions;

    public QVContactPhoto(ContentResolver cr, Uri contactImageUri, boolean preferHighRes) {
        // Delegates with purgeable decoding turned on.
        this(cr, contactImageUri, preferHighRes, true);
    }

    public QVContactPhoto(ContentResolver cr, Uri contactImageUri, boolean preferHighRes,
            boolean usePurgeable) {
        mOptions = new BitmapFactory.Options();
        if (usePurgeable) {
            mOptions.inPurgeable = true;
        }

        mOptions.inInputShareable = true;
        // Per the contacts provider, the stream is null when the contact has no photo, and
        // getContactPhoto() then returns null.
        mInputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactImageUri, preferHighRes);
    }

    public QVContactPhoto(ContentResolver cr, long contactId, boolean preferHighRes,
            boolean usePurgeable) {
        // This path leaves inInputShareable unset, unlike the URI constructor.
        mOptions = new BitmapFactory.Options();
        if (usePurgeable) {
            mOptions.inPurgeable = true;
        }

        // For example, id 42 gives the Contacts content URI with /42 appended.
        Uri contactImageUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        mInputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactImageUri, preferHighRes);
    }
    
    public Bitmap getContactPhoto() {
        Bitmap bitmap = null;
        // Without a stream, null is returned and nothing is decoded; decodeStream itself also
        // yields null for data it cannot decode.
        if (mInputStream != null) {
            // The stream is read once and closed after decoding.
            bitmap = BitmapFactory.decodeStream(mInputStream, null, mOptions);
            try {
                mInputStream.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
        return bitmap;
    }
}
