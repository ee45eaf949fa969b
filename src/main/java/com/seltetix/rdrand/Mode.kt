package com.seltetix.rdrand

/** Where random bytes come from. [AUTO] (the default) uses the loaded hardware RNG when there is
 *  one and falls back to the rdrand.com API otherwise; [HARDWARE] requires the hardware RNG and
 *  errors when the loaded library does not provide one; [SERVICE] always uses the API. */
enum class Mode { AUTO, HARDWARE, SERVICE }
