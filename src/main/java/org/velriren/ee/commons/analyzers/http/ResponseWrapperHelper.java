/*
 * Binds ResponseCallbacksImpl to a CommonFilterContext. The context supplies the application,
 * request and devtool data for each Transaction, the request whose entries removeRequestContext
 * deletes, and the request passed to DiggestUtils for URL encoding.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.List;

import org.velriren.ee.commons.agent.services.DiggestUtils;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.app.Transaction;
import org.velriren.ee.commons.app.TransactionManager;

@Deprecated
public class ResponseWrapperHelper extends ResponseCallbacksImpl {

    private final CommonFilterContext context;

    public ResponseWrapperHelper(CommonFilterContext context,
                                 List<HttpAnalyzer> httpAnalyzers) {
        this.context = context;
        this.httpAnalyzers = httpAnalyzers;
    }


    public void removeRequestContext(String property) {
        context.getRequest().removeContext(property);
    }

    Transaction transaction() {
        return TransactionManager.transaction(context.getApplication(), context.getRequest(), context.getDevtoolData());
    }

    String encode(String url, boolean encode) {
        // When encoding is off, the URL is returned unchanged.
        if (!encode) return url;
        return DiggestUtils.encode(url, context.getRequest());
    }
}
