/*
 * Parses the bundled JSON content into vocabulary dictionaries and auxiliary question sets, in the
 * order they appear in the source arrays. The root must carry schemaVersion, dataVersion and a
 * "datasets" object that holds both collections. Required fields are read with get*, so a missing
 * one throws JSONException. Description, partOfSpeech, translation and explanation are read with
 * optString, which gives an empty string when the field is absent.
 */
package ru.tellera.englishtrainer.model

import org.json.JSONException
import org.json.JSONObject

data class EnglishData(
    val schemaVersion: Int,
    val dataVersion: String,
    val dictionaries: List<VocabularyDictionary>,
    val questionSets: List<QuestionSet>
) {
    companion object {
        /**
         * parse() rejects any other schema number before it reads the rest of the document.
         */
        const val SupportedSchemaVersion = 1

        @Throws(JSONException::class)
        fun parse(json: String): EnglishData {
            val root = JSONObject(json)
            val schemaVersion = root.getInt("schemaVersion")
            // require throws IllegalArgumentException, not the JSONException declared on parse(),
            // so callers must handle both exceptions.
            require(schemaVersion == SupportedSchemaVersion) {
                "Unsupported data schema: $schemaVersion"
            }
            // Both collections must exist. A file missing either the vocabulary or the
            // auxiliaryQuestions object fails here rather than yielding an empty list.
            val datasets = root.getJSONObject("datasets")
            val dictionaries = datasets.getJSONObject("vocabulary").getJSONArray("dictionaries")
            val questionSets = datasets.getJSONObject("auxiliaryQuestions").getJSONArray("sets")
            return EnglishData(
                schemaVersion = schemaVersion,
                dataVersion = root.getString("dataVersion"),
                dictionaries = List(dictionaries.length()) { dictionaryIndex ->
                    val dictionary = dictionaries.getJSONObject(dictionaryIndex)
                    val cards = dictionary.getJSONArray("cards")
                    VocabularyDictionary(
                        slug = dictionary.getString("slug"),
                        title = dictionary.getString("title"),
                        description = dictionary.optString("description"),
                        cards = List(cards.length()) { cardIndex ->
                            val card = cards.getJSONObject(cardIndex)
                            VocabularyCard(
                                key = card.getString("key"),
                                prompt = card.getString("prompt"),
                                answers = card.getJSONArray("answers").mapStrings(),
                                partOfSpeech = card.optString("partOfSpeech")
                            )
                        }
                    )
                },
                questionSets = List(questionSets.length()) { setIndex ->
                    val set = questionSets.getJSONObject(setIndex)
                    val questions = set.getJSONArray("questions")
                    QuestionSet(
                        slug = set.getString("slug"),
                        title = set.getString("title"),
                        description = set.optString("description"),
                        questions = List(questions.length()) { questionIndex ->
                            val question = questions.getJSONObject(questionIndex)
                            AuxiliaryQuestion(
                                key = question.getString("key"),
                                question = question.getString("question"),
                                answer = question.getString("answer"),
                                completed = question.getString("completed"),
                                translation = question.optString("translation"),
                                explanation = question.optString("explanation")
                            )
                        }
                    )
                }
            )
        }
    }
}
