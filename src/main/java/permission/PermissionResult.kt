/*
 * Holds permissions split into denied, needing explanation and granted; allGranted is true when
 * the first two lists are empty.
 */
package permission

class PermissionResult(val deniedPermissionResults: List<String>,
                       val shouldExplainResults: List<String>,
                       val grantedPermissionResults: List<String>){

    fun allGranted(): Boolean =
        deniedPermissionResults.isEmpty() && shouldExplainResults.isEmpty()
}
