package com.syrorio.jbroker.web.portable;

class ServletSkeleton$1
{

}
