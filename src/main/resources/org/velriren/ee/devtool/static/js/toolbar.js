/* Loader for pages outside the agent: fetches the toolbar from the server and shows it */
(function () {
    var server = 'SERVER';
    var base = server + '/hdiv-devtool';
    var xhr = new XMLHttpRequest();
    xhr.open('GET', server + '/hdiv-devtool-ext');
    xhr.onload = function () {
        var css = document.createElement('link');
        css.rel = 'stylesheet';
        css.href = base + '/static/css/toolbar.css';
        document.head.appendChild(css);
        var root = document.createElement('div');
        root.id = 'hdiv-toolbar';
        root.className = 'hdiv-toolbar';
        root.setAttribute('data-devtool-url', base);
        var body = document.createElement('div');
        body.id = 'hdiv-toolbar-body';
        body.innerHTML = xhr.responseText;
        root.appendChild(body);
        document.body.appendChild(root);
        var script = document.createElement('script');
        script.src = base + '/static/js/hdiv-toolbar.js';
        document.body.appendChild(script);
    };
    xhr.send();
})();
