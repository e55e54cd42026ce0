package com.telvovia.sipphone.fccinternational;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.webservice.WebServiceStandIn;

/**
 * Starts the program in its host, Robolectric, as the launcher does, with the web service stand-in
 * up: follows each screen that the start opens and writes a PNG of each under target/screens.
 * Run by the README's start command; it asserts nothing.
 */
public class StartApp {

    public static void main(String[] args) {
        final WebServiceStandIn webService = WebServiceStandIn.start(8089);
        try {
            final Result result = new JUnitCore().run(Run.class);
            result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
            System.exit(result.wasSuccessful() ? 0 : 1);
        } finally {
            webService.stop();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() {
            AppHost.start(new File("target/screens"));
        }
    }
}
