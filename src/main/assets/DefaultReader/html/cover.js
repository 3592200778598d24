// The cover page's script, shared by index.html and index_phone.html.
var app = (function () {
  function send(message) { alert(typeof message === 'string' ? message : JSON.stringify(message)); }
  function $(id) { return document.getElementById(id); }

  // The route in the hash: cover/package/{id}/pub/{id}/readerPref/{pref}[/nodownload]
  function parseRoute() {
    var parts = window.location.hash.replace(/^#/, '').split('/');
    var route = { cover: parts[0] === 'cover', nodownload: false };
    for (var i = 0; i < parts.length; i++) {
      if (parts[i] === 'package') { route.packageId = parts[i + 1]; }
      if (parts[i] === 'pub') { route.publicationId = parts[i + 1]; }
      if (parts[i] === 'readerPref') { route.readerPref = parts[i + 1]; }
      if (parts[i] === 'category') { route.category = parts[i + 1]; }
      if (parts[i] === 'nodownload') { route.nodownload = true; }
    }
    return route;
  }

  var route = parseRoute();
  var self = {
    route: route,
    environment: null,
    supplements: [],
    state: {
      values: {},
      set: function (key, value) { self.state.values[key] = value; },
      get: function (key) { return self.state.values[key]; }
    },
    pages: {
      list: [],
      getIndexOfPage: function (publicationPageId) {
        var i = self.pages.list.indexOf(publicationPageId);
        return i < 0 ? 0 : i;
      }
    },
    // No article is open on the cover, so there is nothing to share.
    getSharingInfoForCurrentArticle: function () { },
    platform: {
      downloadButton: function (show) { $('download').style.display = show ? '' : 'none'; },
      setReaderPreference: function (pref) {
        $('prefReplica').className = pref === 'replica' ? 'selected' : '';
        $('prefNextgen').className = pref === 'nextgen' ? 'selected' : '';
        $('download').textContent = (pref === 'nextgen') ? 'Lees de tabletversie' : 'Lees de krant';
      },
      setSupplementsNotOpenedValue: function (number, showSupplements) {
        $('btnSupplements').style.display = showSupplements ? '' : 'none';
        $('badge').style.display = number > 0 ? 'inline' : 'none';
        $('badge').textContent = String(number);
      },
      setSupplementList: function (list) {
        self.supplements = list || [];
        var box = $('supplements');
        box.innerHTML = '';
        self.supplements.forEach(function (s) {
          var cell = document.createElement('div');
          var img = document.createElement('img');
          img.src = s.coverPath || '';
          img.alt = '';
          var name = document.createElement('p');
          name.textContent = s.title || '';
          if (!s.opened) { name.className = 'new'; }
          cell.appendChild(img);
          cell.appendChild(name);
          cell.onclick = function () { send({ sendSupplementOpenWithPrefix: s.title || '' }); };
          box.appendChild(cell);
        });
      },
      gotEnvironmentData: function (data) {
        self.environment = data;
        if (data && data.PublicationDate) { $('title').textContent = 'Editie ' + data.PublicationDate; }
      },
      closeImageViewer: function () { }
    }
  };

  $('coverText').textContent = route.packageId ? ('Editie ' + route.packageId) : '';
  self.platform.setReaderPreference(route.readerPref || 'replica');
  self.platform.downloadButton(!route.nodownload);

  $('download').onclick = function () { send('startDownload'); };
  $('btnArchive').onclick = function () { send({ openArchive: 0 }); };
  $('btnSettings').onclick = function () { send('openSettings'); };
  $('btnSupplements').onclick = function () { send('openSupplements'); };
  $('prefReplica').onclick = function () { self.platform.setReaderPreference('replica'); send({ updateReaderPreference: 'replica' }); };
  $('prefNextgen').onclick = function () { self.platform.setReaderPreference('nextgen'); send({ updateReaderPreference: 'nextgen' }); };

  window.addEventListener('load', function () {
    send('getSubscriptionReference');
    send('getSupplementsNotOpenedValue');
    send('getSupplementList');
    send('onReady');
  });
  return self;
})();
