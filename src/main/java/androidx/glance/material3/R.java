package androidx.glance.material3;

/**
 * The androidx.glance.material3 R class.
 *
 * <p>This library declares no resource IDs of its own.
 */
public final class R {
  private R() {
  }
}
