/*
 * Stand-in for the card reader SDK's profile type, which is not served. The stand-in reader never
 * auto-configures, so nothing fills it.
 */
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
