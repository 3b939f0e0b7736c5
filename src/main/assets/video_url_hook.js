// Injected at each page start (BrowFg): reports the page's media URLs to the app through
// AppVideoBridge.onMediaUrl(url, referer). Safe to inject more than once.
(function () {
  if (window.__appVideoHook || !window.AppVideoBridge) return;
  window.__appVideoHook = true;
  var seen = {};
  var MEDIA = /\.(m3u8|mp4|flv|webm|mov|m4v|mkv|mpd)(\?|#|$)|mime_type=video/i;

  function report(u) {
    try {
      if (!u) return;
      u = new URL(u, location.href).href;
      if (u.indexOf('http') !== 0 || seen[u]) return;
      seen[u] = true;
      AppVideoBridge.onMediaUrl(u, location.href);
    } catch (e) {}
  }

  function scan() {
    var els = document.querySelectorAll('video, video source, audio, audio source');
    for (var i = 0; i < els.length; i++) report(els[i].currentSrc || els[i].src);
  }

  var fetch0 = window.fetch;
  if (fetch0) {
    window.fetch = function (input) {
      var u = typeof input === 'string' ? input : (input && input.url);
      if (MEDIA.test(u || '')) report(u);
      return fetch0.apply(this, arguments);
    };
  }
  var open0 = XMLHttpRequest.prototype.open;
  XMLHttpRequest.prototype.open = function (method, u) {
    if (MEDIA.test(String(u || ''))) report(String(u));
    return open0.apply(this, arguments);
  };

  document.addEventListener('play', function (e) { report(e.target.currentSrc || e.target.src); }, true);
  document.addEventListener('loadedmetadata', function (e) { report(e.target.currentSrc || e.target.src); }, true);
  new MutationObserver(scan).observe(document, { childList: true, subtree: true, attributes: true, attributeFilter: ['src'] });
  scan();
})();
