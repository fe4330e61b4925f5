/*
 * Registers one callback through FetchedAppSettingsManager.d. When the callback's a method runs,
 * it passes each of eight features to FeatureManager.a with a handler that takes a boolean, and
 * each handler calls its component's entry point only for true. All of this sits behind
 * CrashGuard: a blocked class returns at once, and any Throwable goes to
 * CrashGuard.handleThrowable instead of reaching the caller.
 */
package app.analytics;

import settings.FetchedSettings;

import com.facebook.appevents.integrity.ProtectedModeManager;
import com.facebook.appevents.ml.ModelManager;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.FetchedAppSettingsManager;

import crashguard.CrashGuard;

public final class AppEventsInitializer {

    public static final AppEventsInitializer INSTANCE = new AppEventsInitializer();

    private AppEventsInitializer() {
    }

    /**
     * Initialize required AppEvents data structures
     */
    public static final void initialize() {
        // When CrashGuard has blocked this class, no callback is registered, so none of the
        // feature handlers can ever run.
        if (CrashGuard.isBlocked(AppEventsInitializer.class)) {
            return;
        }

        try {

            // The a method receives FetchedSettings but never reads them; its only work is
            // registering the feature handlers.
            final FetchedAppSettingsManager.a_2 callback = new FetchedAppSettingsManager.a_2() {

                @Override
                public void a(FetchedSettings settings) {

                    // application of settings which depend on some other feature being enabled/disabled
                    final FeatureManager manager = FeatureManager.a;
                    FeatureManager.a(FeatureManager.Feature.AAM, enabled -> applyAam(enabled));

                    FeatureManager.a(FeatureManager.Feature.RestrictiveDataFiltering, enabled -> applyRestrictiveDataFiltering(enabled));

                    FeatureManager.a(FeatureManager.Feature.PrivacyProtection, enabled -> applyPrivacyProtection(enabled));

                    FeatureManager.a(FeatureManager.Feature.EventDeactivation, enabled -> applyEventDeactivation(enabled));

                    FeatureManager.a(FeatureManager.Feature.IapLogging, enabled -> applyIapLogging(enabled));

                    FeatureManager.a(FeatureManager.Feature.ProtectedMode, enabled -> applyProtectedMode(enabled));

                    FeatureManager.a(FeatureManager.Feature.MACARuleMatching, enabled -> applyMacaRuleMatching(enabled));

                    FeatureManager.a(FeatureManager.Feature.CloudBridge, enabled -> applyCloudBridge(enabled));
                }

                @Override
                public void b() {
                }

                // A false flag does nothing, so these handlers never switch a feature off.
                private final void applyAam(boolean enabled) {
                    if (enabled) {
                        aam.AamFeature.enable();
                    }
                }

                private final void applyRestrictiveDataFiltering(boolean enabled) {
                    if (enabled) {
                        datafiltering.RestrictiveDataFilter.enable();
                    }
                }

                private final void applyPrivacyProtection(boolean enabled) {
                    if (enabled) {
                        ModelManager.f();
                    }
                }

                private final void applyEventDeactivation(boolean enabled) {
                    if (enabled) {
                        deactivation.EventDeactivation.enable();
                    }
                }

                private final void applyIapLogging(boolean enabled) {
                    if (enabled) {
                        iap.IapLogging.enable();
                    }
                }

                private final void applyProtectedMode(boolean enabled) {
                    if (enabled) {
                        ProtectedModeManager.b();
                    }
                }

                private final void applyCloudBridge(boolean enabled) {
                    if (enabled) {
                        com.facebook.appevents.cloudbridge.b_2.b();
                    }
                }

                private final void applyMacaRuleMatching(boolean enabled) {
                    if (enabled) {
                        macarules.MacaRuleMatching.enable();
                    }
                }
            };

            FetchedAppSettingsManager fetchedAppSettingsManager = FetchedAppSettingsManager.a;
            // The callback object is also built inside the try, so a failure while creating it is
            // routed to CrashGuard too.
            FetchedAppSettingsManager.d(callback);

        } catch (Throwable t) {
            CrashGuard.handleThrowable(t, AppEventsInitializer.class);
        }

    }
}
