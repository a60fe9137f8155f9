/*
 * Gson deserializer that first runs toApiException on the raw element, then parses the element
 * into the requested type with JsonUtil.
 */
package com.weibo.xvideo.common.net

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.weibo.cd.base.util.json.JsonUtil
import java.lang.reflect.Type

class TimestampDeserializer<T> : JsonDeserializer<T> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext?): T? {
        json.toApiException(false)
        return JsonUtil.fromJson(json, typeOfT)
    }
}
