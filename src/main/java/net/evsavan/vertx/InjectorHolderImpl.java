/*
 * Holder that asks its provider for the injector on every call, so it returns whatever the
 * provider yields at that moment.
 */
package net.evsavan.vertx;

import com.google.inject.Injector;
import com.google.inject.Provider;

class InjectorHolderImpl implements InjectorHolder {

    private final Provider<Injector> provider;

    InjectorHolderImpl(Provider<Injector> provider) {
        this.provider = provider;
    }

    @Override
    public Injector injector() {
        return provider.get();
    }
    
}
