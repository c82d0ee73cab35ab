package com.cydevia.lagudbagindas;

/** A fetched page. (To be filled: issue 6.) */
class PageGetterResult {
}
