/*
 * Stands in for the system under Robolectric, keeping static state shared by every test: the
 * current application, one service instance per class keyed by class name, the intents used for
 * binding, and a running start id. app() compares the application by identity, and when
 * Robolectric has supplied a new one it drops the services and bind intents of the previous test.
 * Callers run provideBoundServices before building an activity and runStartedServices afterwards
 * to drain what the activity started. A service that stops itself is destroyed and forgotten, so
 * the next start creates a new instance.
 */
package com.mivorio.dev842139.app999799;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part under Robolectric, for the tests and the start command: it creates the
 * services the screens bind, and runs the intents the app starts until none is left.
 */
final class Host {
   /**
    * The application the rest of the static state belongs to, compared by identity in app().
    */
   private static Application application;
   /**
    * Keyed by class name, so each service class has at most one running instance, as under the
    * system.
    */
   private static final Map<String, Service> services = new HashMap<String, Service>();
   // Robolectric lists bindService intents among the started ones
   private static final List<Intent> bindIntents = new ArrayList<Intent>();
   /**
    * Only incremented and never reset, so every onStartCommand gets a distinct id across all
    * services and tests, starting at 1.
    */
   private static int startId;
   
   private Host() {
   }
   
   // Answers the screens' bindService calls with the real services
   static void provideBoundServices() {
      // The shadow matches a later bindService by Intent.filterEquals, so the action and component
      // here must equal those of the intents the screens bind with.
      bind(AudioService.class, new Intent("com.mivorio.dev842139.app999799.audio.action.START"));
      bind(AudioCacheService.class, new Intent());
   }
   
   private static void bind(Class<? extends Service> serviceClass, Intent intent) {
      // app() runs first, so any reset for a new application happens before service() reads the
      // map.
      ComponentName name = new ComponentName(app(), serviceClass);
      Service service = service(serviceClass);
      // setComponent returns the same intent it changes, so the recorded intent and the registered
      // one are one object.
      bindIntents.add(intent.setComponent(name));
      // onBind is called once here, and the binder it returns answers every later bindService that
      // matches this intent.
      shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
            name, service.onBind(intent));
   }
   
   // The running instance of a service, created when there is none
   @SuppressWarnings("unchecked")
   static <T extends Service> T service(Class<T> serviceClass) {
      Service service = services.get(serviceClass.getName());
      if (service == null) {
         // Only onCreate runs; onStartCommand is left to runStartedServices.
         service = Robolectric.buildService(serviceClass).create().get();
         services.put(serviceClass.getName(), service);
      }
      // The cast holds because each entry was stored under the name of its own class.
      return (T)service;
   }
   
   private static Application app() {
      // Each test gets a new Application, so services from the previous test are never reused.
      if (application != RuntimeEnvironment.getApplication()) {
         application = RuntimeEnvironment.getApplication();
         services.clear();
         bindIntents.clear();
         // The support library's broadcast manager outlives Robolectric's application
         ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      }
      return application;
   }
   
   private static boolean isBindIntent(Intent intent) {
      for (Intent bindIntent : bindIntents) {
         // filterEquals ignores extras, so a started intent with the same action and component as
         // a bind intent is skipped even if its extras differ.
         if (bindIntent.filterEquals(intent)) {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Delivers every started intent to its service, waits for an IntentService's worker, then
    * delivers the broadcasts; a service that stopped itself is destroyed, as the system would.
    */
   @SuppressWarnings("unchecked")
   static void runStartedServices() throws ClassNotFoundException {
      // Idling first lets work the screens posted, including their startService calls, reach the
      // shadow's queue before draining.
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent;
      // The loop ends only when the queue is empty, so services started during the drain are also
      // run.
      while ((intent = shadowOf(app()).getNextStartedService()) != null) {
         if (isBindIntent(intent)) {
            continue;
         }
         Class<? extends Service> serviceClass =
               (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
         Service service = service(serviceClass);
         service.onStartCommand(intent, 0, ++startId);
         if (service instanceof IntentService) {
            // An IntentService queues onHandleIntent on its own private looper, and idling that
            // looper runs the work here, synchronously.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
         }
         // This holds, for example, after an IntentService calls stopSelf once its queue is empty.
         if (shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            services.remove(serviceClass.getName());
         }
         // Delivers the broadcasts the service posted to the main looper; any services those
         // broadcasts start are picked up by the next pass of the loop.
         shadowOf(Looper.getMainLooper()).idle();
      }
   }
}
