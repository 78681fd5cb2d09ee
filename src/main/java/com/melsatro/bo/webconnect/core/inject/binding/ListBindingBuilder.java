/*
 * Collects item keys for a List binding and registers one ListBindingProvider under the generic
 * List key of argumentClass and the optional name. Items keep insertion order, and duplicates are
 * kept.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.BeanBindings;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.inject.type.Types;

import java.util.ArrayList;
import java.util.List;

public class ListBindingBuilder <T> implements ListNamedBindingBuilder<T>, BindingBuilder {
    final List<Key<? extends T>> itemKeys = new ArrayList<>();
    final Class<T> argumentClass;
    private Scope scope = Scope.PROTOTYPE;
    private String name;

    public ListBindingBuilder(Class<T> argumentClass) {
        this.argumentClass = argumentClass;
    }

    @Override
    public ListBindingBuilder<T> addItem(Class<? extends T> itemClass) {
        return addItem(Key.bean(itemClass));
    }

    @Override
    public ListBindingBuilder<T> addItem(Key<? extends T> itemKey) {
        itemKeys.add(itemKey);

        return this;
    }

    @Override
    public ListItemBindingBuilder<T> withName(String name) {
        this.name = name;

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

    @Override
    public void createBindings(BeanBindings beanBindings) {
        // The key is built from the generic type of List with argumentClass as its argument, plus
        // the name, so the same item class with different names gives separate list bindings.
        Key<List<T>> key = Key.<List<T>>type(Types.generic(List.class, argumentClass), name);
        // The builder's own itemKeys list is passed to the provider, not a copy.
        beanBindings.addPredefinedBinding(key, new ListBindingProvider<T>(key, itemKeys, scope));
    }
}
