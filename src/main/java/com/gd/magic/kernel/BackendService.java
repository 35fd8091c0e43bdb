/*
 * Owns the running BackendAdapter instances, keyed by backend name in start order. startBackends
 * takes the definitions from MagicFactory's helper and starts each enabled one depth-first after
 * the backends it requires; stopBackends stops them newest first and forgets them. Both methods
 * are synchronized, so a start and a stop cannot interleave.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Starts the enabled &lt;backend&gt;s of the configuration, each after those it requires, and
 * stops them in reverse order.
 */
public class BackendService {

    static Logger logger = Logger.getLogger(BackendService.class);

    /**
     * Insertion order is start order, which stopBackends reverses, and an entry is added only
     * after its start succeeds.
     */
    Map<String, BackendAdapter> backends = new LinkedHashMap<String, BackendAdapter>();

    public synchronized void startBackends() {
        Map<String, BackendDef> defs = MagicFactory.getHelper().getBackendDefs();
        for (BackendDef def : defs.values()) {
            // Each top-level walk gets a fresh path of names, which is used to detect cycles.
            startBackend(def, defs, new ArrayList<String>());
        }
    }

    private void startBackend(BackendDef def, Map<String, BackendDef> defs, List<String> path) {
        // A disabled requirement is skipped silently, so the backend that requires it still
        // starts.
        if (!def.isEnabled() || backends.containsKey(def.getName())) {
            return;
        }
        // With a requiring b and b requiring a, the path is [a, b] when a is reached again, and
        // that path is reported.
        if (path.contains(def.getName())) {
            throw new MagicException("backend " + def.getName() + " requires itself: " + path);
        }
        // Names are never removed from the path; in a diamond, the shared backend is already in
        // backends on its second visit and returns before this check.
        path.add(def.getName());
        for (String require : def.getRequires()) {
            BackendDef requireDef = defs.get(require);
            if (requireDef == null) {
                throw new MagicException("backend " + def.getName() + " requires an undefined backend " + require);
            }
            startBackend(requireDef, defs, path);
        }
        if (def.getClassName() == null) {
            throw new MagicException("backend " + def.getName() + " has no class");
        }
        BackendAdapter backend;
        try {
            // newInstance needs a public no-argument constructor.
            backend = (BackendAdapter) MagicFactory.getDynaLoader().loadClass(def.getClassName()).newInstance();
        } catch (Exception e) {
            throw new MagicException("backend " + def.getName() + " can not be created", e);
        }
        backend.setName(def.getName());
        backend.setPort(def.getPort());
        backend.setProperties(def.getProperties());
        // If start throws, the backend is not recorded, so stopBackends won't stop it, while
        // backends started earlier keep running.
        backend.start();
        backends.put(def.getName(), backend);
        logger.info("backend " + def.getName() + " started");
    }

    public synchronized void stopBackends() {
        List<BackendAdapter> started = new ArrayList<BackendAdapter>(backends.values());
        // Reverse start order stops a backend before the ones it requires. A failing stop is
        // logged and the rest still run.
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).stop();
            } catch (Exception e) {
                logger.error("stop backend " + started.get(i).getName() + " error:", e);
            }
        }
        backends.clear();
    }

    public BackendAdapter findBackend(String name) {
        return backends.get(name);
    }

    public BackendAdapter findBackendServiceByClass(Class backendCls) {
        for (BackendAdapter backend : backends.values()) {
            // This returns the first match in start order, and a subclass instance also matches.
            if (backendCls.isInstance(backend)) {
                return backend;
            }
        }
        return null;
    }
}
