/*
 * Tests NsdServer, NsdClient and NsdServiceInfoResolver against Robolectric's ShadowNsdManager.
 * The shadow captures the listeners each class hands to NsdManager, and the test calls those
 * listeners itself to play the network's part. In the first test, a single event list collects
 * server states, client states, service-count updates and resolve outcomes, and their exact order
 * is checked at the end. The second test ends registration and discovery through NsdManager
 * directly and checks that both ends report stopped without their stop methods being called.
 */
package com.telvovia.commonlib.net.nsd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NsdTest {

    @Test
    public void advertisesDiscoversAndResolvesTheService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The shadow is used to look up the listeners each class gives the platform.
        final ShadowNsdManager network = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        final List<String> events = new ArrayList<>();

        final NsdServer server = new NsdServer(app, "Conference room", 8080);
        // The listener and the registration listener are held in locals for the rest of the test.
        final NsdServer.Listener serverListener = state -> events.add("server " + state);
        server.addListener(serverListener);
        server.start();
        // The network registers the advertised service
        final NsdServiceInfo advertised = new NsdServiceInfo();
        advertised.setServiceName("Conference room");
        advertised.setServiceType("_http._tcp.");
        final NsdManager.RegistrationListener registration = network.getRegistrationListener(advertised);
        final NsdServiceInfo registered = network.getRegisteredServiceInfo(registration);
        // The port given to the constructor reaches the NsdServiceInfo registered with the
        // platform.
        assertEquals(8080, registered.getPort());
        // Reporting the registration moves the server from state 1, reached on start, to state 2.
        // Idling runs whatever the callback posted.
        registration.onServiceRegistered(registered);
        shadowOf(Looper.getMainLooper()).idle();

        final NsdClient client = new NsdClient(app);
        final NsdClient.Listener clientListener = new NsdClient.Listener() {
            @Override
            public void onStateChanged(int state) {
                events.add("client " + state);
            }

            @Override
            public void onServicesUpdated() {
                events.add("services " + client.getDiscoveredServices().size());
            }
        };
        client.addListener(clientListener);
        client.start();
        // Discovery starts and finds the registered service, twice over as mDNS may
        final NsdManager.DiscoveryListener discovery = network.getDiscoveryListeners("_http._tcp.").get(0);
        discovery.onDiscoveryStarted("_http._tcp.");
        discovery.onServiceFound(registered);
        // A duplicate find leaves one discovered service, but onServicesUpdated still fires for
        // it, giving "services 1" twice.
        discovery.onServiceFound(registered);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, client.getDiscoveredServices().size());

        final NsdServiceInfoResolver resolver = new NsdServiceInfoResolver(app);
        final NsdServiceInfoResolver.Listener resolverListener = new NsdServiceInfoResolver.Listener() {
            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                events.add("resolved " + info.getHost().getHostAddress() + ":" + info.getPort());
            }

            @Override
            public void onServiceResolveFailed(NsdServiceInfo info) {
                events.add("failed " + info.getServiceName());
            }
        };
        resolver.addListener(resolverListener);
        final NsdServiceInfo found = client.getDiscoveredServices().get(0);
        resolver.resolve(found);
        // The network's answer is built here with a host and port, and handed to the resolve
        // listener the resolver registered for this service.
        final NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(found.getServiceType());
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(8080);
        network.getResolveListeners(found).get(0).onServiceResolved(resolved);
        shadowOf(Looper.getMainLooper()).idle();

        // The service goes away and both ends stop
        discovery.onServiceLost(registered);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        client.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // After start and registration the server is at 2, and after start and discovery started
        // the client is at 2. Both return to 0 on stop.
        assertEquals(List.of("server 1", "server 2", "client 1", "client 2", "services 1", "services 1",
                "resolved 127.0.0.1:8080", "services 0", "server 0", "client 0"), events);
    }

    @Test
    public void bothEndsStopWhenThePlatformEndsThem() {
        final Application app = RuntimeEnvironment.getApplication();
        final NsdManager nsdManager = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        final NsdServer server = new NsdServer(app, "Conference room", 8080);
        server.start();
        final NsdClient client = new NsdClient(app);
        client.start();

        final NsdServiceInfo advertised = new NsdServiceInfo();
        advertised.setServiceName("Conference room");
        advertised.setServiceType("_http._tcp.");
        // Unregistering through the manager runs the server's own listener, which leaves the
        // server stopped.
        nsdManager.unregisterService(shadowOf(nsdManager).getRegistrationListener(advertised));
        nsdManager.stopServiceDiscovery(shadowOf(nsdManager).getDiscoveryListeners("_http._tcp.").get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NsdServer.STATE_STOPPED, server.getState());
        assertEquals(NsdClient.STATE_STOPPED, client.getState());
    }
}
