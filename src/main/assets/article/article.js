/*
  Shared by articleTemplate.html and articleTemplate_tablet.html (loaded from the head): the
  article's styles, and once the page is parsed, its photos. Taps on a photo are reported through
  alert(): the photo's index as text (a swipe between photos sends nothing). When the lightbox shows
  the article (it leaves @TITLESIZE@ as it is), the touch start and move are reported first
  ("touchStart", "touchMove"), so the page can swipe.
*/
document.write('<style>' +
  'h1 { margin: 8px 0; line-height: 1.2; }' +
  'h2 { margin: 4px 0 8px; font-size: 1.1em; color: #616161; }' +
  '.intro { font-weight: bold; }' +
  '.author { margin-top: 16px; color: #616161; font-style: italic; }' +
  '.banner { text-align: center; }' +
  '.photos { position: relative; margin: 8px 0; }' +
  '.photos img { display: none; width: 100%; height: auto; background: #eee; }' +
  '.photos img.current { display: block; }' +
  '.caption { font-size: 0.8em; color: #616161; padding: 4px 0; }' +
  '.indicators { text-align: center; }' +
  '.indicators span { display: inline-block; width: 8px; height: 8px; margin: 0 3px; border-radius: 4px; background: #bdbdbd; }' +
  '.indicators span.current { background: #1565C0; }' +
  '.extras span { display: inline-block; margin-right: 8px; padding: 2px 6px; color: #fff; border-radius: 3px; font-size: 0.8em; }' +
  '.extra-photo { background: #6A1B9A; } .extra-video { background: #C62828; } .extra-www { background: #00838F; }' +
  '</style>');

document.addEventListener('DOMContentLoaded', function () {
  var images = window.articleImages;
  if (!images || typeof images.length !== 'number') { images = []; }
  var titleSize = window.articleTitleSize;
  var lightbox = titleSize.charAt(0) === '@';
  if (!lightbox) { document.getElementById('title').style.fontSize = titleSize; }

  var list = document.getElementById('photoList');
  var caption = document.getElementById('caption');
  var dots = document.getElementById('indicators').getElementsByTagName('span');
  var current = 0;

  function show(i) {
    if (images.length === 0) { return; }
    current = (i + images.length) % images.length;
    var imgs = list.getElementsByTagName('img');
    for (var k = 0; k < imgs.length; k++) { imgs[k].className = (k === current) ? 'current' : ''; }
    for (var d = 0; d < dots.length; d++) { dots[d].className = (d === current) ? 'current' : ''; }
    caption.innerHTML = images[current].caption || '';
  }

  for (var i = 0; i < images.length; i++) {
    var img = document.createElement('img');
    var url = String(images[i].url || '');
    img.src = (url.indexOf('/') === 0) ? 'file://' + url : url;
    img.alt = '';
    list.appendChild(img);
  }
  show(0);

  var startX = null, moved = false;
  list.addEventListener('touchstart', function (e) {
    startX = e.touches[0].clientX; moved = false;
    if (lightbox) { alert('touchStart'); }
  });
  list.addEventListener('touchmove', function (e) {
    moved = true;
    if (lightbox) { alert('touchMove'); }
  });
  list.addEventListener('touchend', function (e) {
    var endX = (e.changedTouches && e.changedTouches.length) ? e.changedTouches[0].clientX : startX;
    if (moved && startX !== null && Math.abs(endX - startX) > 30) {
      show(current + (endX < startX ? 1 : -1));
    } else {
      alert(String(images.length ? images[current].index : 0));
    }
    e.preventDefault();
  });
  list.addEventListener('click', function () {
    if (lightbox) { alert('touchStart'); }
    alert(String(images.length ? images[current].index : 0));
  });
});
