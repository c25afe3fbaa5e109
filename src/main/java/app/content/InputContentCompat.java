package app.content;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * Wraps an input content item so callers use one type on every API level. Below 25 only the three
 * values are kept and no platform object exists.
 */
public final class InputContentCompat {

    /**
     * Interface for the default InputContentInfo implementation to help simplify the instance
     * code without reflection.
     */
    private interface Impl {
        ClipDescription getDescription();

        Object getInfo();

        Uri getContentUri();

        void requestPermission();

        Uri getLinkUri();
    }

    /**
     * Api 25 implementation backed by {@link InputContentInfo}.
     */
    private static final class Api25Impl implements Impl {
        final InputContentInfo info;

        /**
         * Throws ClassCastException unless the object is an InputContentInfo. It is reached only
         * through fromInfo, after its API 25 check.
         */
        @RequiresApi(25)
        Api25Impl(Object info) {
            this.info = (InputContentInfo) info;
        }

        /**
         * The public constructor calls this only when SDK_INT is at least 25.
         */
        Api25Impl(Uri contentUri, ClipDescription description, @Nullable Uri linkUri) {
            info = new InputContentInfo(contentUri, description, linkUri);
        }

        @Override
        public ClipDescription getDescription() {
            return info.getDescription();
        }

        @Override
        public Object getInfo() {
            return info;
        }

        @Override
        public Uri getContentUri() {
            return info.getContentUri();
        }

        @Override
        public void requestPermission() {
            info.requestPermission();
        }

        @Override
        public Uri getLinkUri() {
            return info.getLinkUri();
        }
    }

    /**
     * Legacy implementation that is used for SDK < 25.
     */
    private static final class LegacyImpl implements Impl {

        private final Uri contentUri;
        private final ClipDescription description;
        private final Uri linkUri;

        LegacyImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }

        @Override
        public ClipDescription getDescription() {
            return description;
        }

        @Override
        public Uri getContentUri() {
            return contentUri;
        }

        @Override
        public Uri getLinkUri() {
            return linkUri;
        }

        @Override
        public Object getInfo() {
            // Below 25 this is always null, as getInfo documents.
            return null;
        }

        @Override
        public void requestPermission() {
            // no-op in legacy.
        }
    }

    /**
     * Implementation that is used based on API version.
     */
    private final Impl impl;

    /**
     * Creates a new instance.
     *
     * @param contentUri  Content URI to be exposed.
     * @param description Metadata of the content.
     * @param linkUri     A URI with a web page that has some information of the content, or
     *                    {@code null} if there is no such URI.
     */
    public InputContentCompat(Uri contentUri, ClipDescription description,
                              @Nullable Uri linkUri) {
        // The implementation is picked once, at construction. Because impl is final, an instance
        // keeps the same behaviour for its whole life.
        if (Build.VERSION.SDK_INT >= 25) {
            impl = new Api25Impl(contentUri, description, linkUri);
        } else {
            impl = new LegacyImpl(contentUri, description, linkUri);
        }
    }

    /**
     * Returns a new {@link InputContentCompat} from an InputContentInfo object.
     * Returns {@code null} if InputContentInfo is not supported.
     */
    @Nullable
    public static InputContentCompat fromInfo(@Nullable Object inputContentInfo) {
        // The null check runs before the SDK check, so fromInfo(null) returns null on every API
        // level.
        if (inputContentInfo == null) {
            return null;
        }
        // Below 25 the argument cannot be an InputContentInfo, so it is not wrapped.
        if (Build.VERSION.SDK_INT < 25) {
            return null;
        }
        return new InputContentCompat(new Api25Impl(inputContentInfo));
    }

    /**
     * Used only by fromInfo. It keeps the given object by reference rather than building a new one
     * from its values.
     */
    private InputContentCompat(Impl impl) {
        this.impl = impl;
    }

    /**
     * Content URI to be exposed.
     */
    public Uri getContentUri() {
        return impl.getContentUri();
    }

    /**
     * Return the metadata that describes the content.
     */
    public ClipDescription getDescription() {
        return impl.getDescription();
    }

    /**
     * Return a URI with a web page that has some information of the content.
     * @return {@code null} if there is no such URI.
     */
    @Nullable
    public Uri getLinkUri() {
        return impl.getLinkUri();
    }

    /**
     * Temporarily grants a read permission to the Input Method editor being used to allow
     * accessing {@link #getContentUri} URI. Does nothing below API 25.
     * See {@link InputContentInfo#requestPermission} for details.
     */
    public void requestPermission() {
        impl.requestPermission();
    }

    /**
     * Returns the wrapped InputContentInfo object, or {@code null} below API 25.
     */
    @Nullable
    public Object getInfo() {
        return impl.getInfo();
    }
}
