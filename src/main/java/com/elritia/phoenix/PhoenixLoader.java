package com.elritia.phoenix;

import android.app.Activity;
import android.os.Bundle;

// Installs the factory for DCCore instances
public class PhoenixLoader {
    /**
     * Called by reflection from PhoenixActivity before DCCore.createInstance. From then on the
     * factory builds DCCoreGoogle instances.
     */
    public static void doLoad() {
        // Register a factory that creates DCCoreGoogle instances
        DCCore.setInstanceFactory(new DCCore.InstanceFactory() {
            @Override
            public DCCore create(Activity activity, Bundle savedInstanceState) {
                return new DCCoreGoogle(activity, savedInstanceState);
            }

        });
    }
}
