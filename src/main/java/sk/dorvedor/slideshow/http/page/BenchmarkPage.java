/*
 * Renders the "pages/benchmark" template. Only on POST does it run a new BenchmarkService and put
 * its result into the model as "result", so a GET shows the template without a result.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import sk.dorvedor.slideshow.benchmark.BenchmarkService;

/**
 * Benchmark form page.
 */
public class BenchmarkPage extends AbstractTemplatePage {

    public BenchmarkPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getTemplateName() {
        return "pages/benchmark";
    }

    @Override
    protected void process() {
        if (isPost()) {
            BenchmarkService benchmark = new BenchmarkService();
            model.put("result", benchmark.benchmark());
        }
    }
}
