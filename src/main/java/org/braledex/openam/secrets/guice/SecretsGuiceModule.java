/*
 * Sets up Guice bindings for secrets handling. SecretIdProvider is bound through
 * ServiceLoaderBinder in singleton scope, so one instance set is shared across injections. Two
 * assisted-inject factories are installed so callers can build SecretsProviderFacade and
 * ActiveSecretsProviderFacade with arguments supplied at call time.
 */
package org.braledex.openam.secrets.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import org.braledex.guice.serviceloader.ServiceLoaderBinder;
import org.braledex.openam.secrets.ActiveSecretsProviderFacade;
import org.braledex.openam.secrets.ActiveSecretsProviderFacadeFactory;
import org.braledex.openam.secrets.SecretIdProvider;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.openam.secrets.SecretsProviderFacadeFactory;

/**
 * The Guice Module.
 */
public class SecretsGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        ServiceLoaderBinder.bindToServiceLoader(binder(), SecretIdProvider.class).in(Scopes.SINGLETON);
        // Mapping the facade class to itself makes the generated factory build that concrete
        // class, combining injected dependencies with the factory method's arguments.
        install(new FactoryModuleBuilder().implement(
                SecretsProviderFacade.class,
                SecretsProviderFacade.class).build(SecretsProviderFacadeFactory.class));
        install(new FactoryModuleBuilder().implement(
                ActiveSecretsProviderFacade.class,
                ActiveSecretsProviderFacade.class).build(ActiveSecretsProviderFacadeFactory.class));
    }
}
