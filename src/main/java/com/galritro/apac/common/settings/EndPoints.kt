/*
 * Builds service host strings from an environment name and a region code. A region suffix replaces
 * the #REGION marker. The environment adds a host prefix, plus a port for the HTTP URL.
 */
package com.galritro.apac.common.settings

class EndPoints {

	companion object {
		fun getNextGenEndPoint(env: String, region: String): String {
			val endpoint = "https://api#REGION.fleethub.example/v1/"

			// Region codes not listed here fall back to the AU suffix.
			val regionSuffix = when(region) {
				"US" -> "-us"
				"UK" -> "-uk"
				"MX" -> "-mx"
				"AU" -> "-au"
				else -> "-au"
			}

			val modifiedEndpoint = when (env) {
				"staging" -> endpoint.replace(".example/", ".example:8067/").replace("api", "stg.api")
				"test" -> endpoint.replace(".example/", ".example:9067/").replace("api", "tst.api")
				"qa" -> endpoint.replace(".example/", ".example:8067/").replace("api", "qa.api")
				else -> endpoint
			}
			return modifiedEndpoint.replace("#REGION", regionSuffix)

		}

		fun getAMQPEndPoint(env: String, region: String):String {
			val endpoint = "mq#REGION.fleethub.example"

			val regionSuffix = when(region) {
				"US" -> "-us"
				"UK" -> "-uk"
				"MX" -> "-mx"
				"AU" -> "-au"
				else -> "-au"
			}

			val modifiedEndpoint = when (env) {
				"staging" -> endpoint.replace("mq", "stg.mq")
				"test" -> endpoint.replace("mq", "tst.mq")
				"qa" -> endpoint.replace("mq", "qa.mq")
				else -> endpoint
			}
			return modifiedEndpoint.replace("#REGION", regionSuffix)

		}
	}

}
