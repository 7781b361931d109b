package com.tellatec.smartglass.support.camera2.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;
import android.view.Surface;

import com.tellatec.smartglass.support.camera2.internal.impl.params.OutputConfigurationImpl;

import java.util.List;

/**
 * Wrapper around {@link android.hardware.camera2.params.OutputConfiguration}.
 */
@Deprecated
public abstract class OutputConfiguration implements Parcelable {
    /**
     * Create a new {@link OutputConfiguration} instance with a {@link Surface}.
     *
     * @param surface A Surface for camera to output to.
     * @return OutputConfiguration created.
     * @see android.hardware.camera2.params.OutputConfiguration#OutputConfiguration(Surface)
     */
    public static OutputConfiguration create(Surface surface) {
        // Built with a surface and not deferred, so toTellatec accepts it.
        return new OutputConfigurationImpl(new android.hardware.camera2.params.OutputConfiguration(surface), false);
    }

    /**
     * Create a new deferred {@link OutputConfiguration} instance, with desired Surface size and
     * Surface source class, without providing the actual output Surface.
     * <p/>
     * <p>Deferred configurations are not supported by the Tellatec camera.</p>
     *
     * @param surfaceSize Size for the deferred surface.
     * @param klass       a {@link Class} object reference that indicates the source of this surface.
     * @param <T>         The source of the surface.
     * @return OutputConfiguration created.
     * @see android.hardware.camera2.params.OutputConfiguration#OutputConfiguration(Size, Class)
     */
    public static <T> OutputConfiguration create(Size surfaceSize,
                                                 Class<T> klass) {
        // Flagged deferred because no surface exists yet. toTellatec rejects it with
        // CameraAccessException, so only the platform camera path can use it.
        return new OutputConfigurationImpl(
                new android.hardware.camera2.params.OutputConfiguration(surfaceSize, klass), true);
    }

    /**
     * Create a new {@link OutputConfiguration} instance with a {@link Surface}, with
     * a surface group ID.
     *
     * @param surfaceGroupId A group ID for this output, used for sharing memory between multiple
     *                       outputs.
     * @param surface        A Surface for camera to output to.
     * @return OutputConfiguration created.
     * @see android.hardware.camera2.params.OutputConfiguration#OutputConfiguration(int,Surface)
     */
    public static OutputConfiguration create(int surfaceGroupId, Surface surface) {
        // Outputs with the same group ID may share memory. SURFACE_GROUP_ID_NONE (-1) means no
        // group. The configuration is not deferred.
        return new OutputConfigurationImpl(new android.hardware.camera2.params.OutputConfiguration(surfaceGroupId, surface), false);
    }

    /**
     * Enable surface sharing for this OutputConfiguration instance.
     */
    public abstract void enableSurfaceSharing();

    /**
     * Add a surface to this OutputConfiguration instance.
     *
     * @param surface The surface to be added.
     */
    public abstract void addSurface(Surface surface);

    /**
     * Get the {@link Surface} associated with this {@link OutputConfiguration}.
     * <p/>
     * If more than one surface was attached to this output configuration, the first
     * added one will be returned.
     *
     * @return The first Surface associated with this {@link OutputConfiguration}.
     */
    public abstract Surface getSurface();

    /**
     * Get the list of surfaces associated with this {@link OutputConfiguration}.
     *
     * @return The list of surfaces associated with this {@link OutputConfiguration}.
     * @see OutputConfiguration#addSurface
     */
    public abstract List<Surface> getSurfaces();

    /**
     * Get the group ID.
     * <p/>
     * Return the surface group ID set for this Surface, the default value is
     * {@link #SURFACE_GROUP_ID_NONE}.
     *
     * @return the surface group ID.
     */
    public abstract int getSurfaceGroupId();

    /**
     * Compare two {@link OutputConfiguration} instances.
     *
     * @param obj the other object to compare this instance with.
     * @return {@code true} if this object was compared equal with the provided one, and
     * {@code false} otherwise.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract int hashCode();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract int describeContents();

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract void writeToParcel(Parcel dest, int flags);

    /**
     * Declared on the abstract type, but it always builds OutputConfigurationImpl. The parcel must
     * therefore hold the layout that OutputConfigurationImpl.writeToParcel produces: the platform
     * configuration, then the deferred flag.
     */
    public static final Parcelable.Creator<OutputConfigurationImpl> CREATOR =
            new Parcelable.Creator<OutputConfigurationImpl>() {
                @Override
                public OutputConfigurationImpl createFromParcel(Parcel in) {
                    // A parcel written in any other layout would misread the deferred flag.
                    return new OutputConfigurationImpl(in);
                }

                @Override
                public OutputConfigurationImpl[] newArray(int size) {
                    // The returned slots start as null.
                    return new OutputConfigurationImpl[size];
                }
            };

    /* Constant */

    /**
     * Invalid surface group ID.
     * <p/>
     * <p>An {@link OutputConfiguration} with this value indicates that the included surface
     * doesn't belong to any surface group.</p>
     *
     * @see android.hardware.camera2.params.OutputConfiguration#SURFACE_GROUP_ID_NONE
     */
    public static final int SURFACE_GROUP_ID_NONE = -1;
}
