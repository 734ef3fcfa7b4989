/*
 * Serves Docker image values in compose YAML: it completes names from a registry search, links
 * names that have no registry domain to a Docker Hub page, and flags values that are not a single
 * well-formed repo tag. Completion waits on the search future and watches the current progress
 * indicator for cancellation. Results are cached per prefix, so a repeated prefix skips the
 * search. Linking and validation both start from the unquoted scalar text.
 */
package com.intellij.docker.composeFile

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.isValidRepoTag
import com.intellij.docker.composeFile.i18n.DockerComposeBundle
import com.intellij.docker.registry.search.DockerSearch
import com.intellij.docker.registry.search.DockerSearchResult
import com.intellij.openapi.application.ex.ApplicationUtil
import com.intellij.openapi.paths.WebReference
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiReference
import com.intellij.util.containers.SLRUMap
import org.jetbrains.yaml.meta.model.CompletionContext
import org.jetbrains.yaml.meta.model.YamlReferenceType
import org.jetbrains.yaml.psi.YAMLQuotedText
import org.jetbrains.yaml.psi.YAMLScalar
import java.util.concurrent.CompletableFuture

class DockerImageReferenceType(typeName: String) : YamlReferenceType(typeName) {

  private val search: DockerSearch by lazy { DockerSearch() }
  /**
   * Keyed by the exact completion prefix, with 10 protected and 10 probationary slots; evicted
   * prefixes are searched again.
   */
  private val cachedResults = SLRUMap<String, List<DockerSearchResult>>(10, 10)

  override fun getValueLookups(insertedScalar: YAMLScalar,
                               completionContext: CompletionContext?): List<LookupElement> {
    // Without a context there is no prefix to search with.
    if (completionContext == null) return emptyList()

    val prefix = completionContext.completionPrefix
    val cached = cachedResults[prefix]
    if (cached != null) {
      return wrapAll(cached)
    }

    val promise: CompletableFuture<out List<DockerSearchResult>> = search.searchForCompletions(prefix)
    val indicator = ProgressManager.getInstance().progressIndicator
    // Waits for the search result while checking the indicator for cancellation.
    val images: List<DockerSearchResult>? = ApplicationUtil.runWithCheckCanceled(promise, indicator)
    if (images != null) {
      // Only non-null results are stored, so a search that yields null runs again on the next
      // request.
      cachedResults.put(prefix, images)
      return wrapAll(images)
    }

    return emptyList()
  }

  override fun getReferencesFromValue(valueScalar: YAMLScalar): Array<out PsiReference> {
    val fullText = unquoteTextValue(valueScalar)
    if (fullText.isEmpty()) return PsiReference.EMPTY_ARRAY

    // let's try to parse text
    val parsedTag = DockerRepoTag.fromString(fullText.substringBefore(' ', fullText))
    // Only the text before the first space is parsed, so "redis:alpine extra" parses as
    // "redis:alpine"; with no space the whole text is used.
    val domain = parsedTag.domain
    if (domain.isNullOrBlank()) {
      val repository = parsedTag.qualifiedRepository
      // official images without a namespace live under "_", the rest under "r"
      val group = if (parsedTag.namespace.isNullOrEmpty()) {
        "_"
      }
      else {
        "r"
      }
      // The range is searched in the raw scalar text, quotes included, so for 'redis' the range
      // starts at 1 if the repository text is redis.
      val contextText = valueScalar.text
      val rangeOfRepository = rangeOf(contextText, repository)
      val ref = WebReference(valueScalar, rangeOfRepository, "https://registry.hub.docker.com/$group/$repository")
      return arrayOf(ref)
    }
    else {
      // we don't support referencing registries at the moment
      return PsiReference.EMPTY_ARRAY
    }

  }

  override fun validateScalarValue(value: YAMLScalar, holder: ProblemsHolder) {
    val imageName = unquoteTextValue(value)
    if (imageName.isBlank()) return

    val trimmedImageName = imageName.trim()
    // After trimming, any remaining whitespace means more than one token, e.g. "redis nginx".
    if (MULTIPLE_IMAGES_PATTERN.containsMatchIn(trimmedImageName)) {
      holder.registerProblem(value, DockerComposeBundle.message("DockerImageReferenceType.error.multiple"))
      return
    }

    // it is fine if image is customized by variable
    if (EMBEDDED_VARIABLE_REF.containsMatchIn(trimmedImageName)) return

    // A name with outer whitespace, such as " redis", fails here because it differs from its
    // trimmed form, even when the trimmed tag is valid.
    if (imageName == trimmedImageName && isValidRepoTag(trimmedImageName)) return

    holder.registerProblem(value, DockerComposeBundle.message("DockerImageReferenceType.error.format"))
  }

  private fun wrapAll(list: List<DockerSearchResult>): MutableList<LookupElementBuilder> {
    return list.mapTo(mutableListOf()) { wrapSearchResult(it) }
  }

  private fun wrapSearchResult(result: DockerSearchResult): LookupElementBuilder {
    return LookupElementBuilder.create(result.lookupText).withIcon(result.icon)
  }

  companion object {
    private val MULTIPLE_IMAGES_PATTERN = Regex("\\s+")
    /**
     * Needs at least one character between the braces, so "${}" does not count as a variable.
     */
    private val EMBEDDED_VARIABLE_REF = """\$\{[^}]+}""".toRegex()

    private fun rangeOf(contextText: String, subString: String): TextRange {
      val idx = contextText.indexOf(subString)
      if (idx < 0) {
        // When the substring is absent, the range runs from 0 to the substring's length.
        return TextRange.allOf(subString)
      }
      else {
        return TextRange(idx, idx + subString.length)
      }
    }

    private fun unquoteTextValue(scalar: YAMLScalar): String {
      if (scalar is YAMLQuotedText) {
        // Strips the quote character only when it appears at both ends.
        return scalar.textValue.removeSurrounding(scalar.getQuote())
      }
      return scalar.textValue
    }

    private fun YAMLQuotedText.getQuote(): String = if (isSingleQuote) "'" else "\""
  }
}
