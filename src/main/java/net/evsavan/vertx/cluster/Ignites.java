/*
 * Builds a Vert.x cluster manager backed by Ignite, whose nodes find each other only through a
 * fixed address list. createClusterManager sets two JVM-wide system properties and then wraps the
 * configuration from createDefaultConfiguration, which callers may also use directly.
 */
package net.evsavan.vertx.cluster;

import io.vertx.spi.cluster.ignite.IgniteClusterManager;

import java.util.List;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.EventType;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

public final class Ignites {

    /**
     * Create cluster manager
     *
     * @param addresses addresses
     * @return cluster manager
     */
    public static IgniteClusterManager createClusterManager(List<String> addresses) {

        // System properties are global to the JVM, so this affects every component in the process
        // that reads them.
        System.setProperty("java.util.logging.config.file", "");
        // Disable ignite update notifier.
        System.setProperty("IGNITE_UPDATE_NOTIFIER", "false");

        return new IgniteClusterManager(createDefaultConfiguration(addresses));
    }

    public static IgniteConfiguration createDefaultConfiguration(List<String> addresses) {
        // Discover cluster nodes from the given static address list.
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
        ipFinder.setAddresses(addresses);
        TcpDiscoverySpi tcpDiscoverySpi = new TcpDiscoverySpi();
        tcpDiscoverySpi.setIpFinder(ipFinder);
        CacheConfiguration cacheConfiguration = new CacheConfiguration();
        // The wildcard name makes this a template applied to caches created by name.
        cacheConfiguration.setName("*");
        cacheConfiguration.setCacheMode(CacheMode.PARTITIONED);
        // Each partition keeps one backup copy.
        cacheConfiguration.setBackups(1);
        // Reads use the primary copy only, and writes wait for both the primary and the backup.
        cacheConfiguration.setReadFromBackup(false);
        cacheConfiguration.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);

        IgniteConfiguration configuration = new IgniteConfiguration();
        configuration.setDiscoverySpi(tcpDiscoverySpi);
        configuration.setCacheConfiguration(cacheConfiguration);
        // Ignite records only the event types listed here.
        configuration.setIncludeEventTypes(EventType.EVT_CACHE_OBJECT_REMOVED);
        configuration.setGridLogger(new Slf4jLogger());
        // Zero disables periodic metrics logging.
        configuration.setMetricsLogFrequency(0L);
        return configuration;
    }
}
