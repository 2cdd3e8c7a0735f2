/*
 * Holds the permissions sorted by parseResults; isAllGranted is true when none were denied or
 * flagged for rationale, including when nothing was requested.
 */
package app.files

class PermissionResults(deniedPermissionResults: List<String>, shouldExplainResults: List<String>, grantedPermissionResults: List<String>) {
  private val deniedResults = deniedPermissionResults
  private val shouldExplainResults = shouldExplainResults
  private val grantedResults = grantedPermissionResults

  val isAllGranted: Boolean get() = deniedResults.isEmpty() && shouldExplainResults.isEmpty()

}
