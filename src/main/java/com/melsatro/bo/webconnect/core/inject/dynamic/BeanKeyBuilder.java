/*
 * Derives the lookup key for an injection point from its type plus a name. @Name supplies the
 * name. The @Resource name is used only when @Name is absent. @MappedName, when it has text and is
 * present in the dependency mapping, overrides both.
 */
package com.melsatro.bo.webconnect.core.inject.dynamic;

import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.MappedName;
import com.melsatro.bo.webconnect.core.inject.Name;
import com.melsatro.bo.webconnect.core.inject.point.InjectionPoint;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.util.Map;

import javax.annotation.Resource;

public class BeanKeyBuilder {
    private final InjectionPoint injectionPoint;
    private final Map<String, String> dependencyMapping;

    public BeanKeyBuilder(InjectionPoint injectionPoint, Map<String, String> dependencyMapping) {
        this.injectionPoint = injectionPoint;
        this.dependencyMapping = dependencyMapping;
    }

    public Key<?> createKey() {
        String dependencyName = null;
        String dependencyMappedName = null;

        Name name = injectionPoint.findAnnotation(Name.class);
        if (name != null) {
            dependencyName = name.value();
        }

        MappedName mappedName = injectionPoint.findAnnotation(MappedName.class);
        if (mappedName != null) {
            dependencyMappedName = mappedName.value();
        }

        // This tests the annotation's presence, not its value, so an @Name with an empty value
        // still prevents @Resource from being read.
        if (name == null) {
            Resource resource = injectionPoint.findAnnotation(Resource.class);
            if (resource != null) {
                dependencyName = resource.name();
            }
        }

        dependencyName = resolveDependencyName(dependencyName, dependencyMappedName);

        return new Key<>(injectionPoint.type(), dependencyName);
    }

    /**
     * Example: mappedName "db" with the mapping db to "mainDb" returns "mainDb". If the mapping
     * lacks "db" or the mapped name fails hasText, the incoming name is returned unchanged, and it
     * may be null.
     */
    String resolveDependencyName(String name, String mappedName) {
        if (StringUtils.hasText(mappedName)) {
            String mappedValue = dependencyMapping.get(mappedName);
            if (mappedValue != null) {
                return mappedValue;
            }
        }
        return name;
    }
}
