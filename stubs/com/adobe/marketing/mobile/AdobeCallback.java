// Stand-in for Adobe Experience Platform Mobile SDK (not served): an analytics service that keeps what it is told and sends nothing.
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
