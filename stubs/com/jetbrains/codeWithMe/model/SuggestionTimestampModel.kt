// Stand-in for the generated protocol model of a port-forwarding suggestion's timestamp.
package com.jetbrains.codeWithMe.model

import java.util.UUID

class SuggestionTimestampModel(val suggestionId: UUID)
