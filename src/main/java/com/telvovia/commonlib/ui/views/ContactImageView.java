/*
 * Shows a contact's photo for an identifier that is a contact id, phone number or email, loaded
 * through the asynchronous hooks of AbsAsyncImageView, with an optional round shape and stroked
 * border. A setter stores the identifier and calls reloadImage. doStartImageLoading turns the
 * identifier into a contact id through ContactsProvider, shows any cached bitmap at once and
 * submits a ContactPhotoLoadRequest, whose listener passes the result to setLoadedBitmap.
 * bitmapToDrawable wraps the bitmap in a BitmapDrawable with border padding. While attached to a
 * window, a consumer registered with ContactsProvider reloads the image on contact changes, and
 * SavedState keeps the identifier and styling across state saves.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.contacts.Contact;
import com.telvovia.commonlib.contacts.ContactPhotoLoadRequest;
import com.telvovia.commonlib.contacts.ContactPhotoLoader;
import com.telvovia.commonlib.contacts.ContactsProvider;
import com.telvovia.commonlib.ui.activities.BaseActivity;
import com.telvovia.commonlib.ui.views.drawables.BitmapDrawable;
import com.telvovia.commonlib.ui.views.drawables.PaddingDrawable;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.NumberUtils;
import com.telvovia.commonlib.utils.ResourcesUtils;
import com.telvovia.commonlib.utils.TextUtils;

/**
 * Also receives activity lifecycle events, and each resume event calls reloadImage.
 */
public class ContactImageView extends AbsAsyncImageView implements BaseActivity.LifecycleEventsListener {

    /**
     * Identifier kinds that choose how doStartImageLoading turns mIdentifier into a contact id;
     * UNDEFINED, like an empty identifier, loads no photo.
     */
    private static final int IDENTIFIER_TYPE_UNDEFINED = 0;
    private static final int IDENTIFIER_TYPE_ID = 1;
    private static final int IDENTIFIER_TYPE_PHONE = 2;
    private static final int IDENTIFIER_TYPE_EMAIL = 3;

    /**
     * Shared by every onDraw call for the border stroke; its style, width and color are set again
     * before each use.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The request in flight, kept so that doStopImageLoading can cancel it.
     */
    private ContactPhotoLoadRequest mRequest = null;
    private int mIdentifierType = IDENTIFIER_TYPE_UNDEFINED;
    /**
     * Text form of the identifier; for IDENTIFIER_TYPE_ID it holds the decimal id, e.g. "42".
     */
    private String mIdentifier = null;
    private boolean mIsRound = false;
    private int mBorderColor = 0;
    private int mBorderWidth = 0;
    private boolean mIsHighRes = false;

    public ContactImageView(Context context) {
        super(context);
        init(null);
    }

    public ContactImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ContactImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Reads styling from XML attributes, passing false or 0 as the fallback value for each one.
     */
    private void init(AttributeSet attrs) {
        mIsRound = ResourcesUtils.getBooleanFromAttributes(getContext(), attrs, R.styleable.ContactImageView,
                R.styleable.ContactImageView_isRound, false);
        mBorderColor = ResourcesUtils.getColorFromAttributes(getContext(), attrs, R.styleable.ContactImageView,
                R.styleable.ContactImageView_borderColor, 0);
        mBorderWidth = ResourcesUtils.getDimensionFromAttributes(getContext(), attrs, R.styleable.ContactImageView,
                R.styleable.ContactImageView_borderWidth, 0);
        mIsHighRes = ResourcesUtils.getBooleanFromAttributes(getContext(), attrs, R.styleable.ContactImageView,
                R.styleable.ContactImageView_isHighRes, false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with detachConsumer in onDetachedFromWindow, so the consumer is registered only
        // while the view is attached.
        ContactsProvider.getInstance().attachConsumer(mContactsProviderConsumer);
        // Brings the current drawable's padding in line with mIsRound and mBorderWidth.
        updateDrawable();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ContactsProvider.getInstance().detachConsumer(mContactsProviderConsumer);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.mIdentifierType = mIdentifierType;
        savedState.mIdentifier = mIdentifier;
        savedState.mIsRound = mIsRound;
        savedState.mBorderColor = mBorderColor;
        savedState.mBorderWidth = mBorderWidth;
        savedState.mIsHighRes = mIsHighRes;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            mIdentifierType = savedState.mIdentifierType;
            mIdentifier = savedState.mIdentifier;
            mIsRound = savedState.mIsRound;
            mBorderColor = savedState.mBorderColor;
            mBorderWidth = savedState.mBorderWidth;
            mIsHighRes = savedState.mIsHighRes;
            // Padding is reapplied for the restored styling, and the photo is loaded again for the
            // restored identifier because the bitmap itself is not saved.
            updateDrawable();
            reloadImage();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onActivityLifecycleEvent(BaseActivity activity, int event) {
        switch (event) {
            case BaseActivity.EVENT_ON_RESUME:
                reloadImage();
                break;

            default:
                break;
        }
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // Every new drawable, including one set from outside, gets the border padding for the
        // current settings.
        updateDrawable();
    }

    public void setContactId(long id) {
        // The id is stored as text and parsed back in doStartImageLoading, so an id of 0 gives no
        // photo.
        setIdentifier(IDENTIFIER_TYPE_ID, String.valueOf(id));
    }

    public void setContactPhoneNumber(@Nullable String phoneNumber) {
        setIdentifier(IDENTIFIER_TYPE_PHONE, phoneNumber);
    }

    public void setContactEmail(@Nullable String email) {
        setIdentifier(IDENTIFIER_TYPE_EMAIL, email);
    }

    /**
     * identifierType should be one of the IDENTIFIER_TYPE constants; any other non-zero value with
     * a non-empty identifier reaches the assertion in doStartImageLoading.
     */
    public void setIdentifier(int identifierType, @Nullable String identifier) {
        // An unchanged type and identifier does not restart loading unless getState() returns
        // STATE_INITIAL or STATE_LOAD_CANCELED.
        if (identifierType != mIdentifierType || !TextUtils.equals(mIdentifier, identifier) ||
                getState() == STATE_INITIAL || getState() == STATE_LOAD_CANCELED) {
            mIdentifierType = identifierType;
            mIdentifier = identifier;
            reloadImage();
        }
    }

    public int getIdentifierType() {
        return mIdentifierType;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Round mode changes both the drawable padding and the border shape, so the padding is updated
     * before the redraw.
     */
    public void setIsRound(boolean isRound) {
        if (mIsRound != isRound) {
            mIsRound = isRound;
            updateDrawable();
            update();
            invalidate();
        }
    }

    public boolean isRound() {
        return mIsRound;
    }

    public void setBorderColor(@ColorInt int color) {
        if (mBorderColor != color) {
            mBorderColor = color;
            update();
            invalidate();
        }
    }

    @ColorInt
    public int getBorderColor() {
        return mBorderColor;
    }

    /**
     * Width in pixels; it sets the stroke width in onDraw and, in round mode, the drawable
     * padding.
     */
    public void setBorderWidth(@IntRange(from=0) int width) {
        if (mBorderWidth != width) {
            mBorderWidth = width;
            updateDrawable();
            invalidate();
        }
    }

    @IntRange(from=0)
    public int getBorderWidth() {
        return mBorderWidth;
    }

    /**
     * Resolution is part of the load request, so a change starts a new load rather than just a
     * redraw.
     */
    public void setIsHighRes(boolean isHighRes) {
        if (mIsHighRes != isHighRes) {
            mIsHighRes = isHighRes;
            reloadImage();
        }
    }

    public boolean isHighRes() {
        return mIsHighRes;
    }

    private void updateDrawable() {
        updateDrawable(getDrawable());
    }

    /**
     * Only a PaddingDrawable is adjusted. In round mode each side is inset by half the border
     * width with integer division, so a width of 5 gives padding 2 on every side; otherwise the
     * padding is cleared.
     */
    private void updateDrawable(@Nullable Drawable drawable) {
        if (drawable instanceof PaddingDrawable) {
            if (mIsRound) {
                ((PaddingDrawable) drawable).setPadding(mBorderWidth / 2, mBorderWidth / 2, mBorderWidth / 2, mBorderWidth / 2);
            } else {
                ((PaddingDrawable) drawable).setPadding(0, 0, 0, 0);
            }
        }
    }

    @Nullable
    @Override
    protected Drawable bitmapToDrawable(@Nullable Bitmap bitmap) {
        BitmapDrawable drawable = null;
        if (bitmap != null) {
            drawable = new BitmapDrawable();
            drawable.setIsRound(mIsRound);
            drawable.setBitmap(bitmap);
            updateDrawable(drawable);
        }
        return drawable;
    }

    @Override
    protected void doStartImageLoading() {
        // With nothing to look up, a null bitmap is reported at once and no request is started.
        if (mIdentifierType == IDENTIFIER_TYPE_UNDEFINED || TextUtils.isEmpty(mIdentifier)) {
            setLoadedBitmap(null);
        } else {
            // 0 means no contact; it stays 0 when the id parses to 0 or uses the fallback, or when
            // a phone or email match returns null.
            long contactId = 0;

            switch (mIdentifierType) {
                case IDENTIFIER_TYPE_ID:
                    contactId = NumberUtils.parseLong(mIdentifier, 0);
                    break;

                case IDENTIFIER_TYPE_PHONE: {
                    // The phone and email lookups are direct calls that return a Contact before
                    // any request is built.
                    final Contact contact = ContactsProvider.getInstance().matchContactByPhoneNumber(mIdentifier, 0);
                    if (contact != null) {
                        contactId = contact.getId();
                    }
                    break;
                }

                case IDENTIFIER_TYPE_EMAIL: {
                    final Contact contact = ContactsProvider.getInstance().matchContactByEmail(mIdentifier, 0);
                    if (contact != null) {
                        contactId = contact.getId();
                    }
                    break;
                }

                default:
                    Assert.ASSERT();
                    break;
            }

            if (contactId != 0) {
                final ContactPhotoLoadRequest request =
                        new ContactPhotoLoadRequest.Builder(contactId, null, mIsHighRes, mContactPhotoLoadRequestListener)
                                .setBitmapMemCache(ContactPhotoLoader.BITMAPS_MEMORY_CACHE)
                                .build();

                // A memory cache hit is shown at once, but the request is still submitted, and its
                // completion calls setLoadedBitmap again.
                final Bitmap bitmap = ContactPhotoLoader.BITMAPS_MEMORY_CACHE.get(request.getCacheKey());
                if (bitmap != null) {
                    setLoadedBitmap(bitmap);
                }

                // mRequest is assigned in the same expression, so doStopImageLoading cancels
                // exactly this request.
                ContactPhotoLoader.getInstance().submitRequest(mRequest = request);

            } else {
                setLoadedBitmap(null);
            }
        }
    }

    @Override
    protected void doStopImageLoading() {
        // Cancels the request and clears the field, so a second call finds null and does nothing.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int w = getWidth();
        final int h = getHeight();

        final int cw = (w - paddingLeft - paddingRight) / 2;
        // Half of the content width and height, which gives the centre offsets; e.g. a 100x80 view
        // with no padding gives cw 50 and ch 40. The test below also skips the border when either
        // half is 0. Because the alpha test shifts a signed int, alpha 0x80 or above gives a
        // negative but non-zero value and still counts as visible.
        final int ch = (h - paddingTop - paddingBottom) / 2;

        // Border is drawn only when the border color is not fully transparent
        if (cw > 0 && ch > 0 && mBorderWidth > 0 && (0xFF000000 & mBorderColor) >> 24 != 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mBorderWidth);
            mPaint.setColor(mBorderColor);

            if (mIsRound) {
                // The stroke is centred on the circle, so the radius is cut by half the border
                // width to keep it inside the content. With cw 50, ch 40 and width 4, the radius
                // is 38 and the stroke spans 36 to 40.
                canvas.drawCircle(paddingLeft + cw, paddingTop + ch,
                        Math.min(cw, ch) - mBorderWidth / 2.0f, mPaint);

            } else {
                // In rectangle mode the stroke is centred on the content edge, so half of it lies
                // over the padding.
                canvas.drawRect(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom, mPaint);
            }
        }
    }

    /**
     * Any change to the contacts data reloads the photo, since the identifier may now resolve to a
     * different contact or photo.
     */
    private final ContactsProvider.Consumer mContactsProviderConsumer = new ContactsProvider.Consumer() {
        @Override
        public void onContactsUpdated() {
            reloadImage();
        }
    };

    /**
     * Hands the finished bitmap, which may be null, to the base class.
     */
    private final ContactPhotoLoadRequest.Listener mContactPhotoLoadRequestListener = new ContactPhotoLoadRequest.Listener() {
        @Override
        public void onContactPhotoLoadRequestComplete(@NonNull final ContactPhotoLoadRequest request, @Nullable Bitmap bitmap) {
            setLoadedBitmap(bitmap);
        }
    };

    /**
     * Carries the identifier and styling across state saves. The parcel constructor reads fields
     * in the same order writeToParcel writes them, so both must change together.
     */
    protected static class SavedState extends AbsViewSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

        private int mIdentifierType = IDENTIFIER_TYPE_UNDEFINED;
        private String mIdentifier = null;
        private boolean mIsRound = false;
        private int mBorderColor = 0;
        private int mBorderWidth = 0;
        private boolean mIsHighRes = false;

        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);
            mIdentifierType = parcel.readInt();
            mIdentifier = parcel.readString();
            mIsRound = parcel.readByte() != 0;
            mBorderColor = parcel.readInt();
            mBorderWidth = parcel.readInt();
            mIsHighRes = parcel.readByte() != 0;
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mIdentifierType);
            out.writeString(mIdentifier);
            // Booleans are written as one byte, 1 for true and 0 for false, and are read back as
            // true when the byte is non-zero.
            out.writeByte(mIsRound ? (byte) 1 : (byte) 0);
            out.writeInt(mBorderColor);
            out.writeInt(mBorderWidth);
            out.writeByte(mIsHighRes ? (byte) 1 : (byte) 0);
        }
    }
}
