/* Developer toolbar: panel toggle and the toolbar actions (clear, lock, hide, details, help) */
(function () {
    var root = document.getElementById('hdiv-toolbar');
    if (!root || root.getAttribute('data-hdiv-ready')) {
        return;
    }
    root.setAttribute('data-hdiv-ready', '1');
    var base = root.getAttribute('data-devtool-url') || '/hdiv-devtool';

    if (root.getAttribute('data-iframe-detection') === 'true' && window !== window.top) {
        root.style.display = 'none';
        return;
    }

    if (root.getAttribute('data-xhr-header') === 'true' && window.XMLHttpRequest) {
        var open = XMLHttpRequest.prototype.open;
        var send = XMLHttpRequest.prototype.send;
        XMLHttpRequest.prototype.open = function () {
            this.hdivOpened = true;
            return open.apply(this, arguments);
        };
        XMLHttpRequest.prototype.send = function () {
            if (this.hdivOpened) {
                try {
                    this.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
                } catch (e) {
                    // header already sent or not allowed
                }
            }
            return send.apply(this, arguments);
        };
    }

    function get(path, callback) {
        var xhr = new XMLHttpRequest();
        xhr.open('GET', base + path);
        xhr.onload = function () {
            callback(xhr.responseText);
        };
        xhr.send();
    }

    function reload(html) {
        var body = document.getElementById('hdiv-toolbar-body');
        if (body) {
            body.innerHTML = html;
        }
    }

    if (root.getAttribute('data-allow-popstate') === 'true') {
        window.addEventListener('popstate', function () {
            get('/DELETETOOLBARDATA', reload);
        });
    }

    function closest(el, attr) {
        while (el && el !== root) {
            if (el.getAttribute && el.getAttribute(attr) !== null) {
                return el;
            }
            el = el.parentNode;
        }
        return null;
    }

    var handlers = {
        'data-hdiv-toggle': function () {
            root.className = root.className.indexOf('hdiv-open') >= 0
                ? root.className.replace(/\s*hdiv-open/, '') : root.className + ' hdiv-open';
        },
        'data-hdiv-action': function (v) {
            get('/' + v, reload);
        },
        'data-hdiv-hide': function (v) {
            get('/' + v, reload);
        },
        'data-hdiv-open': function (v) {
            window.open(base + '/' + v, '_blank');
        },
        'data-hdiv-help': function (v) {
            window.open(base + '/static/help/' + v.split(':')[0].toLowerCase().replace(/_/g, '-') + '.html', '_blank');
        },
        'data-hdiv-highlight': function () {
            document.body.className = document.body.className.indexOf('hdiv-highlight') >= 0
                ? document.body.className.replace(/\s*hdiv-highlight/, '') : document.body.className + ' hdiv-highlight';
        }
    };

    root.addEventListener('click', function (e) {
        for (var attr in handlers) {
            var el = closest(e.target, attr);
            if (el) {
                e.preventDefault();
                handlers[attr](el.getAttribute(attr));
                return;
            }
        }
    });
})();
