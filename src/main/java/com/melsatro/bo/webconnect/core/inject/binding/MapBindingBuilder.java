/*
 * Collects items for a Map binding, where each map key points to the bean key of an item class. It
 * registers one MapBindingProvider under the generic Map key of keyClass and itemClass and the
 * optional name. The scope defaults to PROTOTYPE.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.BeanBindings;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.inject.type.Types;

import java.util.HashMap;
import java.util.Map;

public class MapBindingBuilder <T, V> implements MapNamedBindingBuilder<T, V>, BindingBuilder {
    private String name;

    final Class<T> keyClass;
    final Class<V> itemClass;
    /**
     * A HashMap, so adding the same map key twice keeps only the last item class, and iteration
     * order does not follow insertion order.
     */
    final Map<T, Key<? extends V>> itemKeys = new HashMap<>();
    private Scope scope = Scope.PROTOTYPE;

    public MapBindingBuilder(Class<T> keyClass, Class<V> itemClass) {
        this.keyClass = keyClass;
        this.itemClass = itemClass;
    }

    @Override
    public void createBindings(BeanBindings beanBindings) {
        Key<Map<T, V>> key = Key.<Map<T, V>>type(Types.generic(Map.class, keyClass, itemClass), name);
        beanBindings.addPredefinedBinding(key, new MapBindingProvider<T, V>(key, itemKeys, scope));
    }

    @Override
    public MapItemBindingBuilder withName(String name) {
        this.name = name;

        return this;
    }

    @Override
    public MapItemBindingBuilder<T, V> addItem(T key, Class<? extends V> itemClass) {
        itemKeys.put(key, Key.bean(itemClass));

        return this;
    }

    @Override
    public void asSingleton() {
        this.scope = Scope.SINGLETON;
    }

    @Override
    public void in(Scope scope) {
        this.scope = scope;
    }
}
