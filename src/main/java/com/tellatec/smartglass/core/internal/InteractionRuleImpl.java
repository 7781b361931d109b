/*
 * Builds an interaction rule fluently: the match calls collect view resource names and regex
 * strings, set stores typed values in a TypedBundle, and getBag packs all three into the Bag form
 * that TellatecBindingImpl.setInteractionRules sends. A static name-to-Key table built by
 * reflection lets getKeys turn the bundle's string key names back into Key objects.
 */
package com.tellatec.smartglass.core.internal;

import android.content.Context;

import com.tellatec.smartglass.core.InteractionRule;
import com.tellatec.smartglass.core.internal.protocol.Bag;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class InteractionRuleImpl extends InteractionRule {
    private static final Map<String, Key<?>> KEYS;

    static {
        KEYS = new HashMap<>();
        for (Field f : InteractionRule.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Key.class) {
                try {
                    Key<?> key = (Key<?>) f.get(null);
                    KEYS.put(key.getName(), key);
                } catch (IllegalAccessException e) {
                    // silently ignore
                }
            }
        }
    }

    private static Key<?> getKeyByName(String name) {
        return KEYS.get(name);
    }


    private final TypedBundle mBundle;
    private final List<String> mViewIds;
    private final List<String> mRegexes;

    public InteractionRuleImpl() {
        mBundle = new TypedBundle();
        mViewIds = new ArrayList<>(0);
        mRegexes = new ArrayList<>(0);
    }

    /**
     * Makes new lists, so later match calls on the copy and on the original do not affect each
     * other.
     */
    private InteractionRuleImpl(InteractionRuleImpl original) {
        mBundle = new TypedBundle(original.mBundle);
        mViewIds = new ArrayList<>(original.mViewIds);
        mRegexes = new ArrayList<>(original.mRegexes);
    }

    @Override
    public InteractionRule match(Context context, int id) {
        // Stores the resource name rather than the int id. An unknown id throws
        // Resources.NotFoundException, and nothing is added.
        mViewIds.add(context.getResources().getResourceName(id));
        return this;
    }

    @Override
    public InteractionRule match(String viewIdRegex) {
        // An invalid regex throws PatternSyntaxException here, before it is stored.
        Pattern.compile(viewIdRegex); // validate regex
        mRegexes.add(viewIdRegex);
        return this;
    }

    @Override
    public <T> T get(Key<T> key) {
        return mBundle.get(key);
    }

    @Override
    public <T> InteractionRule set(Key<T> key, T value) {
        mBundle.put(key, value);
        return this;
    }

    @Override
    public boolean containsKey(Key<?> key) {
        return mBundle.containsKey(key);
    }

    /**
     * Key names in the bundle that have no matching static Key are left out, and the returned list
     * is read-only.
     */
    @Override
    public List<Key<?>> getKeys() {
        List<Key<?>> keys = new ArrayList<>();
        for (String key : mBundle.keySet()) {
            Key<?> k = getKeyByName(key);
            if (k != null)
                keys.add(k);
        }
        return Collections.unmodifiableList(keys);
    }

    @Override
    public InteractionRule copy() {
        return new InteractionRuleImpl(this);
    }

    Bag getBag() {
        Bag b = new Bag();
        for (String viewId : mViewIds)
            b.append(Bag.Key.INTERACTION_VIEWID, viewId);
        for (String regex : mRegexes)
            b.append(Bag.Key.INTERACTION_VIEWREGEX, regex);
        b.put(Bag.Key.INTERACTION_RULE_BUNDLE, mBundle.getBundle());
        return b;
    }
}
