/*
 * Declares BillHelper, a public class with no fields or methods.
 */
package cyleren.android.mutton.billing;

public class BillHelper {
}
