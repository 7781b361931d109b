package com.tellatec.smartglass.core;

import android.content.Context;
import android.view.View;

import com.tellatec.smartglass.core.internal.InteractionRuleImpl;

import java.util.List;

/**
 * <p> The Interaction Rule API provides the common gaze, voice and touch pad behavior of different
 * headsets. View and activity customization is done via the Key-Value pair principle.
 *
 * <pre>{@code
 *
 * InteractionRule interactionRule = InteractionRule.create().match("HelloButton").set(InteractionRule.NAVIGATION, InteractionRule.NAVIGATION_DISABLED);
 *
 * }</pre>
 */
@Deprecated
@SuppressWarnings("MethodMayBeStatic,unused")
public abstract class InteractionRule {
	/**
	 * Each key has its own value range that starts at 0 for its default. The same number means
	 * different things under different keys, e.g. 1 is NOT_FOCUSABLE for FOCUSABLE but DISABLED
	 * for NAVIGATION. So a value only has meaning next to its key.
	 */
	public static final int FOCUSABLE_DEFAULT = 0;
	public static final int FOCUSABLE_NOT_FOCUSABLE = 1;
	public static final int FOCUSABLE_FOCUSABLE = 2;
	/**
	 * Navigation values run from 0 to 6. The three EXIT variants only differ in the direction in
	 * which navigation may leave.
	 */
	public static final int NAVIGATION_DEFAULT = 0;
	public static final int NAVIGATION_DISABLED = 1;
	public static final int NAVIGATION_CYCLIC = 2;
	public static final int NAVIGATION_NONCYCLIC = 3;
	public static final int NAVIGATION_NONCYCLIC_EXIT_FORWARD = 4;
	public static final int NAVIGATION_NONCYCLIC_EXIT_BACKWARD = 5;
	public static final int NAVIGATION_NONCYCLIC_EXIT_BIDIRECTIONAL = 6;
	public static final int SCROLL_DEFAULT = 0;
	public static final int SCROLL_NAVIGATION = 1;
	public static final int SCROLL_PAGED = 2;
	public static final int SCROLL_RESET_FOCUS = 3;
	/**
	 * KEYBOARD and KEYBOARD_VOICE are separate keys that both use 0 as their default.
	 */
	public static final int KEYBOARD_DEFAULT = 0;
	public static final int KEYBOARD_DISABLED = 1;
	public static final int KEYBOARD_VOICE_DEFAULT = 0;
	public static final int KEYBOARD_VOICE_NO_INHIBIT = 1;
	public static final int HIGHLIGHT_STYLE_DEFAULT = 0;
	public static final int HIGHLIGHT_STYLE_BRIGHT_DARK = 1;
	public static final int HIGHLIGHT_STYLE_DARK_BRIGHT = 2;
	public static final int HIGHLIGHT_STYLE_SINGLE_COLOR = 3;
	/**
	 * Both color sentinels have a zero top (alpha) byte in an ARGB color int. An opaque color such
	 * as 0xFFFF0000 therefore can never equal either of them.
	 */
	public static final int HIGHLIGHT_COLOR_NONE = 0x00000000;
	public static final int HIGHLIGHT_COLOR_DEFAULT = 0x00FFFFFF;
	/** Disable highlight borders */
	public static final float HIGHLIGHT_STROKE_WIDTH_NONE = 0.0f;
	/** Use default highlight border width */
	public static final float HIGHLIGHT_STROKE_WIDTH_DEFAULT = Float.POSITIVE_INFINITY;

	/**
	 * <p> The focusable key defines whether a view can be focused or not.
	 *
	 * <br> E.g. to disable the focusing of a button: {@code InteractionRule.create().match("my_button").set(InteractionRule.FOCUSABLE, InteractionRule.FOCUSABLE_NOT_FOCUSABLE)}
	 */
	public static final Key<Integer> FOCUSABLE = new Key<>("focusable", Integer.class);
	/**
	 * <p> The Navigation key defines the navigation behavior which is used to get from one view to another one.
	 *
	 * <br> E.g. to disable the navigation on a view: {@code InteractionRule.create().match("my_button").set(InteractionRule.NAVIGATION, InteractionRule.NAVIGATION_DISABLED)}.
	 */
	public static final Key<Integer> NAVIGATION = new Key<>("navigation", Integer.class);
	/**
	 * <p> The scroll key defines the scrolling behavior of a view.
	 *
	 * <br> E.g. to set the scrolling of a RecyclerView or a ListView into 'paged' mode.
	 */
	public static final Key<Integer> SCROLL = new Key<>("scroll", Integer.class);

	/**
	 * <p> The keyboard key disables or re-enables the keyboard behavior of a view.
	 */
	public static final Key<Integer> KEYBOARD = new Key<>("keyboard", Integer.class);

	/**
	 * <p> The voice keyboard key defines the voice behavior while the keyboard of a view is opened.
	 */
	public static final Key<Integer> KEYBOARD_VOICE = new Key<>("keyboard_voice", Integer.class);

	/**
	 * <p> The highlight style key customizes the style of the highlight border around the currently focused view.
	 */
	public static final Key<Integer> HIGHLIGHT_STYLE = new Key<>("highlight_style", Integer.class);

	/**
	 * <p> Primary stroke color of the highlight border.
	 */
	public static final Key<Integer> HIGHLIGHT_STROKE_COLOR_PRIMARY = new Key<>("highlight_stroke_color_primary", Integer.class);

	/**
	 * <p> Secondary stroke color of the highlight border.
	 */
	public static final Key<Integer> HIGHLIGHT_STROKE_COLOR_SECONDARY = new Key<>("highlight_stroke_color_secondary", Integer.class);

	/**
	 * <p> Primary fill color of the highlight.
	 */
	public static final Key<Integer> HIGHLIGHT_FILL_COLOR_PRIMARY = new Key<>("highlight_fill_color_primary", Integer.class);

	/**
	 * <p> Secondary fill color of the highlight.
	 */
	public static final Key<Integer> HIGHLIGHT_FILL_COLOR_SECONDARY = new Key<>("highlight_fill_color_secondary", Integer.class);

	/**
	 * <p> Stroke width of the highlight border.
	 */
	public static final Key<Float> HIGHLIGHT_STROKE_WIDTH = new Key<>("highlight_stroke_width", Float.class);

	/**
	 * This class is used as key in this {@link InteractionRule} object.
	 *
	 * @param <T> defines the type of the key.
	 */
	@Deprecated
	public static final class Key<T> {
		/**
		 * Keys are immutable. Their identity is the name alone, and the type serves only to type
		 * set and get.
		 */
		private final String mName;
		private final Class<T> mType;

		/**
		 * Private, so the static fields of this class are the only keys that exist. Callers cannot
		 * make new keys.
		 */
		private Key(final String name, final Class<T> type) {
			mName = name;
			mType = type;
		}

		/**
		 * Returns the name of this {@link Key}.
		 */
		public String getName() {
			return this.mName;
		}

		/**
		 * Returns the type of this {@link Key}.
		 */
		public Class<T> getType() {
			return this.mType;
		}

		/**
		 * Hashing by name alone keeps hashCode consistent with equals, so keys work in hash maps
		 * and sets.
		 */
		@Override
		public int hashCode() {
			return mName.hashCode();
		}

		@Override
		public boolean equals(final Object other) {
			// Equality checks the name only and ignores the type, so key names must stay unique
			// within this class.
			return (other instanceof Key) && mName.equals(((Key) other).getName());
		}

		@Override
		public String toString() {
			return "InteractionRule.Key(" + this.getName() + ")";
		}
	}

	/**
	 * Creates a new {@link InteractionRule} object.
	 */
	public static InteractionRule create() {
		// Every call returns a new, empty rule, so rules built from separate create() calls share
		// no state.
		return new InteractionRuleImpl();
	}

	/**
	 * <p> Returns a list of all {@link Key}s contained in this {@link InteractionRule} object.
	 *
	 * @return a {@link List} of all instances of {@link Key}s contained in this {@link InteractionRule} object.
	 */
	public abstract List<Key<?>> getKeys();

	/**
	 * <p> Checks if this {@link InteractionRule}'s properties contain a previously set property
	 * which is defined by the {@link Key}.
	 *
	 * @param key - {@link Key} of a previously set attribute.
	 * @return true when the property is set, otherwise it returns false.
	 */
	public abstract boolean containsKey(final Key<?> key);

	/**
	 * Returns a copy of the current {@link InteractionRule} object.
	 */
	public abstract InteractionRule copy();

	/**
	 * <p>Matches this interaction rule on the view with the given id.
	 *
	 * @param context A valid context of the layout. In the case of an activity this can be
	 *                {@code this}.
	 * @param id      The id of the view.
	 * @return A {@link InteractionRule} object that has a context and an id.
	 */
	public abstract InteractionRule match(final Context context, final int id);

	/**
	 * <p> Adds a property to the {@link InteractionRule} object.
	 *
	 * @param key   - The attribute of the InteractionRule which should be set ( e.g. {@link InteractionRule#FOCUSABLE}).
	 * @param value - An instance of the {@link Key}-dependent type,
	 *              e.g. {@link Integer} or {@link String}.
	 * @param <T>   - The type of the value.
	 * @return a {@link InteractionRule} object that represents the containing object with the changed property.
	 */
	public abstract <T> InteractionRule set(final Key<T> key, final T value);

	/**
	 * <p> Returns a property from this {@link InteractionRule} object.
	 *
	 * @param key An attribute of the {@link InteractionRule}.
	 * @return The value of the given {@link Key}.
	 */
	public abstract <T> T get(final Key<T> key);

	/**
	 * <p> Matches this interaction rule on a specific view, using the view's context and id.
	 *
	 * @param view A view of which the context and id are used.
	 * @return A {@link InteractionRule} object that has a view with an id.
	 */
	public final InteractionRule match(final View view) {
		// The match uses the view's id. A view with no id set reports View.NO_ID (-1). Final, so
		// this overload always routes through match(Context, int).
		return this.match(view.getContext(), view.getId());
	}

	/**
	 * <p>Matches this interaction rule on the view with the given id name: {@code InteractionRule.create().match("view_id")}
	 *
	 * @param id The id of the view of which the interaction rule is changed.
	 * @return A {@link InteractionRule} object that has a view with an id.
	 */
	public abstract InteractionRule match(final String id);
}
