// Stand-in for the host platform's SPI loader (kd.sdk.spi): the implementations that
// META-INF/services lists for a type, through java.util.ServiceLoader.
package kd.sdk.spi;

import java.util.ArrayList;
import java.util.List;

public class ServiceLoader {

    private ServiceLoader() {
    }

    public static <T> List<T> load(Class<T> type) {
        List<T> services = new ArrayList<T>();
        for (T service : java.util.ServiceLoader.load(type)) {
            services.add(service);
        }
        return services;
    }
}
