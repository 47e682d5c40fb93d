// Stands in for Google Maps' UiSettings (com.google.android.gms.maps). The stand-in map has no
// gestures to turn on or off.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
