// Stand-in for an ad network's settings (an ad service can't be had here).
package ads;

/** Settings of an ad; none are used. */
public class AdConfig {
}
