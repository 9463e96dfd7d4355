/*
 * Names the preference entries, each with the default its readers fall back to. The default's type
 * decides which PrefAccessor getter fits, since each getter casts it.
 */
package melvizo.osc.preference

/**
 * Keys of the default SharedPreferences shared by ConnectionActivity and SstpVpnService. The
 * name is the stored key, so code that reads or writes it by string meets the same value.
 */
enum class OscPrefKey(val defaultValue: Any) {
    ROOT_STATE(false),
    CONNECTION_STEP(0),
    ERROR_MESSAGE(""),
    RECONNECTION_ENABLED(false),
    RECONNECTION_COUNT(3),
    RECONNECTION_INTERVAL(10),
    RECONNECTION_LIFE(0),
    HOME_HOSTNAME(""),
    HOME_USERNAME(""),
    HOME_PASSWORD(""),
    SSL_PORT("443"),
    PPP_AUTH_PROTOCOLS(setOf("MSCHAPv2")),
}
