/*
 * Verticle factory that creates verticles as the plain Java factory does, then has Guice inject
 * the members of those extending GuiceVerticle. init builds the injector from a VertxModule
 * followed by the modules given to the constructor. init must run before any GuiceVerticle is
 * created, since createVerticle uses the injector field directly.
 */
package net.evsavan.vertx;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;
import io.vertx.core.impl.JavaVerticleFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用Guice作为依赖注入管理的扩展类，用法：
 * <pre>
 * GuiceVerticleFactory factory = new GuiceVerticleFactory("guice", modules);
 * vertx.registerVerticleFactory(factory);
 * vertx.deployVerticle("guice:Clazz1");
 * </pre>
 */
public class GuiceVerticleFactory extends JavaVerticleFactory {

    private final String prefix;
    private final Module[] modules;

    private Injector injector;
    
    public GuiceVerticleFactory(String prefix, Module... modules) {
        this.prefix = prefix;
        this.modules = modules;
    }

    public void init(Vertx vertx) {
        final List<Module> list = new ArrayList<>();
        // The holder fetches the injector through getInjector on each call, because the field is
        // only assigned once createInjector returns; this lets bound objects reach the injector
        // being built.
        list.add(new VertxModule(vertx, new InjectorHolderImpl(this::getInjector)));
        for (Module module : modules) {
            list.add(module);
        }
        
        injector = Guice.createInjector(list.toArray(new Module[0]));
    }

    public String prefix() {
        return prefix;
    }

    @Override
    public Verticle createVerticle(String verticleName, ClassLoader classLoader) throws Exception {
        Verticle verticle = super.createVerticle(verticleName, classLoader);
        if (verticle instanceof GuiceVerticle) {
            injector.injectMembers(verticle);
        }
        return verticle;
    }

    public Injector getInjector() {
        return injector;
    }
    
}
