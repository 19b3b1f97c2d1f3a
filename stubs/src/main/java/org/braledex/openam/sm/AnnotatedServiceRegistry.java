// Stand-in for the host server's service registry: an in-memory store of annotated configuration.
package org.braledex.openam.sm;

import com.google.inject.Injector;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceAttributeValidator;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.config.Listener;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;

/**
 * Holds configuration in memory by {@link Config} type, globally or per realm, by ID. Saving reads the
 * {@link Attribute} and {@link Id} values, runs the validators and checks the choice values the annotations name
 * (refusing with {@link SMSException}), then tells the type's listeners. It hands out proxies answering those
 * methods with the stored values, {@link SubConfig} methods with a stored {@link Multiple}, and other default
 * methods by running them. An unset global singleton is created on first read, with the interfaces' defaults.
 */
@Singleton
public class AnnotatedServiceRegistry {

    private final Injector injector;
    // The installed types, each with its configurations by realm (null for global).
    private final Map<Class<?>, Map<Realm, Entries>> configs = new ConcurrentHashMap<>();
    private final Map<Class<?>, CopyOnWriteArrayList<Consumer<Realm>>> listeners = new ConcurrentHashMap<>();

    @Inject
    public AnnotatedServiceRegistry(Injector injector) {
        this.injector = injector;
    }

    public void installSchema(Class<?> type) {
        if (!type.isInterface() || !type.isAnnotationPresent(Config.class)) {
            throw new IllegalArgumentException(type.getName() + " is not an interface annotated with @Config");
        }
        // This stub only records the type in memory, and every configuration saved under it is
        // lost when the process ends, unlike the host server's registry, which keeps the schema
        // and configuration in its configuration store.
        configs.putIfAbsent(type, new HashMap<>());
    }

    // The schema is read from the annotations on each use, so there is nothing to re-read.
    public void upgradeService(Class<?> type) throws SMSException, SSOException {
        checkInstalled(type);
    }

    public Class<?> findTypeByServiceName(String serviceName) throws SMSException, SSOException {
        return configs.keySet().stream().filter(type -> type.getSimpleName().equals(serviceName)).findFirst()
                .orElseThrow(() -> new SMSException("No installed service named " + serviceName));
    }

    public Listener createListener(Class<?> type) {
        List<Runnable> globalCallbacks = new CopyOnWriteArrayList<>();
        List<Consumer<Realm>> realmCallbacks = new CopyOnWriteArrayList<>();
        Consumer<Realm> listener = realm -> {
            if (realm == null) {
                globalCallbacks.forEach(Runnable::run);
            } else {
                realmCallbacks.forEach(callback -> callback.accept(realm));
            }
        };
        return new Listener() {
            @Override
            public Listener onGlobalChange(Runnable callback) {
                globalCallbacks.add(callback);
                return this;
            }

            @Override
            public Listener onRealmChange(Consumer<Realm> callback) {
                realmCallbacks.add(callback);
                return this;
            }

            @Override
            public void listen() {
                // In this stub a registered listener hears only of saves and removals made through
                // this registry object, whereas the host server's listeners also hear of changes
                // made to the stored configuration by other means.
                listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
            }
        };
    }

    public synchronized <T> T getGlobalSingleton(Class<T> type) throws SMSException, SSOException {
        Entries instances = instances(type, null);
        if (instances.entries.isEmpty()) {
            instances.entries.put(type.getSimpleName(), new Stored(instances, type.getSimpleName(), new HashMap<>()));
        }
        return type.cast(instances.entries.values().iterator().next().proxy());
    }

    public <T> Optional<T> getRealmSingleton(Class<T> type, Realm realm) throws SMSException, SSOException {
        return getInstances(type, realm).stream().findFirst();
    }

    public <T> Set<T> getGlobalInstances(Class<T> type) throws SMSException, SSOException {
        return getInstances(type, null);
    }

    public <T> Set<T> getRealmInstances(Class<T> type, Realm realm) throws SMSException, SSOException {
        return getInstances(type, Objects.requireNonNull(realm, "realm"));
    }

    public <T> Optional<T> getGlobalInstance(Class<T> type, String id) throws SMSException, SSOException {
        return Optional.ofNullable(type.cast(instances(type, null).get(id)));
    }

    public <T> Optional<T> getRealmInstance(Class<T> type, Realm realm, String id)
            throws SMSException, SSOException {
        return Optional.ofNullable(type.cast(instances(type, Objects.requireNonNull(realm, "realm")).get(id)));
    }

    public <T> void createGlobalInstance(String id, T instance) throws SMSException, SSOException {
        save(null, id, instance, true);
    }

    public <T> void createRealmInstance(Realm realm, String id, T instance) throws SMSException, SSOException {
        save(Objects.requireNonNull(realm, "realm"), id, instance, true);
    }

    // An update replaces the attribute values and keeps the sub-configurations.
    public <T> void updateGlobalInstance(String id, T instance) throws SMSException, SSOException {
        save(null, id, instance, false);
    }

    public <T> void updateRealmInstance(Realm realm, String id, T instance) throws SMSException, SSOException {
        save(Objects.requireNonNull(realm, "realm"), id, instance, false);
    }

    public void deleteRealm(Realm realm) throws SMSException, SSOException {
        Objects.requireNonNull(realm, "realm");
        synchronized (this) {
            configs.values().forEach(byRealm -> byRealm.remove(realm));
        }
        Realms.realmDeleted(realm);
    }

    private synchronized <T> Set<T> getInstances(Class<T> type, Realm realm) throws SMSException {
        Set<T> result = new LinkedHashSet<>();
        instances(type, realm).entries.values().forEach(stored -> result.add(type.cast(stored.proxy())));
        return Collections.unmodifiableSet(result);
    }

    private void save(Realm realm, String id, Object instance, boolean create) throws SMSException {
        Class<?> type = configs.keySet().stream().filter(installed -> installed.isInstance(instance)).findFirst()
                .orElseThrow(() -> new SMSException(instance.getClass().getName() + " is not installed"));
        instances(type, realm).save(id, instance, create);
    }

    private void checkInstalled(Class<?> type) throws SMSException {
        if (!configs.containsKey(type)) {
            throw new SMSException("Service " + type.getName() + " is not installed");
        }
    }

    private synchronized Entries instances(Class<?> type, Realm realm) throws SMSException {
        checkInstalled(type);
        Config.Scope scope = realm == null ? Config.Scope.GLOBAL : Config.Scope.REALM;
        if (!type.getAnnotation(Config.class).scope().covers(scope)) {
            throw new SMSException("Service " + type.getSimpleName() + " has no "
                    + (realm == null ? "global" : "realm") + " configuration");
        }
        return configs.get(type).computeIfAbsent(realm, r -> new Entries(type, realm, null, null));
    }

    private void notifyListeners(Class<?> type, Realm realm) {
        listeners.getOrDefault(type, new CopyOnWriteArrayList<>()).forEach(listener -> listener.accept(realm));
    }

    private <T> T validator(Class<T> type) throws SMSException {
        try {
            return injector.getInstance(type);
        } catch (RuntimeException e) {
            throw new SMSException("Unable to create validator " + type.getName(), e);
        }
    }

    // Reads the attribute values of an instance, running each attribute's validators on its value and refusing a
    // value outside the attribute's choice values in the realm (null for global).
    private Map<String, Object> read(Class<?> type, Object instance, String id, Realm realm) throws SMSException {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Method method : methods(type).values()) {
            String name = method.getName();
            if (method.isAnnotationPresent(SubConfig.class)) {
                continue;
            }
            Object value = id;
            if (!method.isAnnotationPresent(Id.class)) {
                try {
                    value = method.invoke(instance);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    throw new SMSException("Unable to read attribute " + name + ": " + cause, cause);
                }
                if (value instanceof List) {
                    value = Collections.unmodifiableList(new ArrayList<>((List<?>) value));
                } else if (value instanceof Set) {
                    value = Collections.unmodifiableSet(new LinkedHashSet<>((Set<?>) value));
                }
            }
            values.put(name, value);
            Attribute attribute = method.getAnnotation(Attribute.class);
            for (var validator : attribute == null ? List.<Class<? extends ServiceAttributeValidator>>of()
                    : List.of(attribute.validators())) {
                if (!validator(validator).validate(texts(value, true))) {
                    throw new SMSException("Invalid value for attribute " + name + " of " + type.getSimpleName());
                }
            }
            if (attribute != null && attribute.choiceValuesClass() != Void.class) {
                Object choices = validator(attribute.choiceValuesClass());
                Collection<?> allowed;
                try {
                    allowed = (Collection<?>) choices.getClass().getMethod("getChoiceValues", SSOToken.class,
                            Realm.class).invoke(choices, null, realm);
                } catch (ReflectiveOperationException e) {
                    throw new SMSException("Unable to read the choice values of attribute " + name, e);
                }
                Set<String> chosen = texts(value, false);
                if (!allowed.containsAll(chosen)) {
                    throw new SMSException(chosen + " is not a choice of attribute " + name + " of "
                            + type.getSimpleName());
                }
            }
        }
        return values;
    }

    // An attribute's values as text: Optionals unwrapped, enums by name, list items as "[i]=value" when indexed.
    private static Set<String> texts(Object value, boolean indexed) {
        Object unwrapped = value instanceof Optional ? ((Optional<?>) value).orElse(null) : value;
        Collection<?> items = unwrapped instanceof Collection ? (Collection<?>) unwrapped
                : unwrapped == null ? List.of() : List.of(unwrapped);
        Set<String> texts = new LinkedHashSet<>();
        int index = 0;
        for (Object item : items) {
            String text = item instanceof Enum ? ((Enum<?>) item).name() : String.valueOf(item);
            texts.add(indexed && unwrapped instanceof List ? "[" + index++ + "]=" + text : text);
        }
        return Collections.unmodifiableSet(texts);
    }

    private static Object emptyValue(Class<?> type) {
        if (type == Optional.class) {
            return Optional.empty();
        } else if (type == List.class) {
            return List.of();
        } else if (type == Set.class || type == Collection.class) {
            return Set.of();
        }
        // A primitive's zero value, read from a new array of that type.
        return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    // The attribute, ID and sub-configuration methods of an interface, by name.
    private static Map<String, Method> methods(Class<?> type) {
        Map<String, Method> methods = new LinkedHashMap<>();
        for (Method method : type.getMethods()) {
            if (Stream.of(Attribute.class, Id.class, SubConfig.class).anyMatch(method::isAnnotationPresent)) {
                methods.put(method.getName(), method);
            }
        }
        return methods;
    }

    /**
     * The configurations stored under one type and realm, or under one {@link SubConfig} method of a
     * stored instance (the parent); owner is the {@link Config} type whose listeners are told of changes.
     */
    private final class Entries implements Multiple<Object> {
        private final Class<?> owner;
        private final Realm realm;
        private final Stored parent;
        private final Method subConfig;
        private final Class<?> type;
        private final Map<String, Stored> entries = new LinkedHashMap<>();

        Entries(Class<?> owner, Realm realm, Stored parent, Method subConfig) {
            this.owner = owner;
            this.realm = realm;
            this.parent = parent;
            this.subConfig = subConfig;
            // A sub-configuration's type is the type argument of its method's Multiple.
            this.type = subConfig == null ? owner
                    : (Class<?>) ((ParameterizedType) subConfig.getGenericReturnType()).getActualTypeArguments()[0];
        }

        @Override
        public void add(String id, Object value) throws SMSException {
            save(id, value, true);
        }

        @Override
        public void update(String id, Object value) throws SMSException {
            save(id, value, false);
        }

        @Override
        public Object get(String id) {
            synchronized (AnnotatedServiceRegistry.this) {
                Stored stored = entries.get(id);
                return stored == null ? null : stored.proxy();
            }
        }

        @Override
        public void remove(String id) throws SMSException {
            synchronized (AnnotatedServiceRegistry.this) {
                if (entries.remove(id) == null) {
                    throw new SMSException(subConfig.getName() + " " + id + " does not exist");
                }
            }
            notifyListeners(owner, realm);
        }

        @Override
        public Set<String> idSet() {
            synchronized (AnnotatedServiceRegistry.this) {
                return Collections.unmodifiableSet(new LinkedHashSet<>(entries.keySet()));
            }
        }

        private void save(String id, Object value, boolean create) throws SMSException {
            if (id == null || id.isEmpty()) {
                throw new SMSException("A configuration needs an ID");
            }
            synchronized (AnnotatedServiceRegistry.this) {
                checkInstalled(owner);
                Config config = owner.getAnnotation(Config.class);
                Stored existing = entries.get(id);
                boolean single = parent == null && !config.collection();
                if (create ? existing != null || single && !entries.isEmpty() : existing == null) {
                    String what = parent == null ? owner.getSimpleName() + " configuration" : subConfig.getName();
                    throw new SMSException(what + " " + id + (create ? " already exists" : " does not exist"));
                }
                Map<String, Object> values = read(type, value, id, realm);
                Map<String, Set<String>> texts = new LinkedHashMap<>();
                values.forEach((name, text) -> texts.put(name, texts(text, false)));
                var subConfigValidator = parent == null ? null : subConfig.getAnnotation(SubConfig.class).validator();
                try {
                    if (parent == null && config.validator() != ServiceConfigValidator.class) {
                        validator(config.validator()).validate(realm, List.of(id), texts);
                    } else if (parent != null && subConfigValidator != ServiceConfigValidatorV2.class) {
                        validator(subConfigValidator).validate(realm, owner.getSimpleName(),
                                List.of(parent.id, subConfig.getName(), id), texts);
                    }
                } catch (ServiceConfigException | ServiceErrorException e) {
                    throw new SMSException(e.getMessage(), e);
                }
                if (create) {
                    entries.put(id, new Stored(this, id, values));
                } else {
                    existing.values = values;
                }
            }
            notifyListeners(owner, realm);
        }
    }

    /** A stored configuration, which answers the proxies handed out for it. */
    private final class Stored implements InvocationHandler {
        private final Entries container;
        private final Class<?> type;
        private final String id;
        private final Map<String, Entries> multiples = new ConcurrentHashMap<>();
        private volatile Map<String, Object> values;

        Stored(Entries container, String id, Map<String, Object> values) {
            this.container = container;
            this.type = container.type;
            this.id = id;
            this.values = values;
        }

        Object proxy() {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                switch (name) {
                    case "equals":
                        return args[0] instanceof Proxy && Proxy.getInvocationHandler(args[0]) == this;
                    case "hashCode":
                        return hashCode();
                    default:
                        return type.getSimpleName() + values;
                }
            }
            Method annotated = method.getParameterCount() == 0 ? methods(type).get(name) : null;
            if (annotated != null && !annotated.isAnnotationPresent(SubConfig.class)) {
                Map<String, Object> current = values;
                if (!current.containsKey(name) && method.isDefault()) {
                    return InvocationHandler.invokeDefault(proxy, method, args);
                }
                Object value = current.get(name);
                return value == null ? emptyValue(method.getReturnType()) : value;
            }
            // Only instances have sub-configurations, not sub-configurations themselves.
            if (annotated != null && container.parent == null) {
                return multiples.computeIfAbsent(name, n -> new Entries(type, container.realm, this, annotated));
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + name + " has no value");
        }
    }
}
