// Runs src/main/assets/polyfill.js in a vm context: a fake AndroidBluetooth records what the page
// posts, and the test answers through the window.* callbacks as WebBluetoothProtocol does.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const source = fs.readFileSync(path.join(__dirname, '../../main/assets/polyfill.js'), 'utf8');

function page() {
  const sent = [];
  const window = { navigator: {}, EventTarget, Event, btoa, atob, AndroidBluetooth: { postMessage: (m) => sent.push(JSON.parse(m)) } };
  window.window = window;
  vm.runInNewContext(source, window);
  const last = () => sent[sent.length - 1];
  const answer = (success, result) => window.receiveMessageResponse(success, result, last().callbackID);
  return { window, bluetooth: window.navigator.bluetooth, sent, last, answer };
}

async function connected(p) {
  const request = p.bluetooth.requestDevice({ filters: [{ services: ['0000180D-0000-1000-8000-00805F9B34FB'] }] });
  p.answer(true, { id: 'AA:BB', name: 'Scale' });
  const device = await request;
  const connecting = device.gatt.connect();
  p.answer(true, {});
  await connecting;
  return device;
}

async function characteristic(p) {
  const device = await connected(p);
  const getting = device.gatt.getPrimaryService('0000180D-0000-1000-8000-00805F9B34FB');
  p.answer(true, ['0000180d-0000-1000-8000-00805f9b34fb']);
  const service = await getting;
  const gettingCharacteristic = service.getCharacteristic('00002A37-0000-1000-8000-00805F9B34FB');
  p.answer(true, { uuid: '00002a37-0000-1000-8000-00805f9b34fb', properties: { read: 2, notify: 16, write: 0 } });
  return gettingCharacteristic;
}

test('requestDevice sends lowercase service filters and resolves the scanned device', async () => {
  const p = page();
  const device = await connected(p);
  assert.deepStrictEqual(p.sent[0].data, { filters: [{ services: ['0000180d-0000-1000-8000-00805f9b34fb'] }] });
  assert.strictEqual(p.sent[0].type, 'requestDevice');
  assert.deepStrictEqual([device.id, device.name, device.gatt.connected], ['AA:BB', 'Scale', true]);
  assert.deepStrictEqual(p.last(), { type: 'device:connectGATT', callbackID: 2, data: { deviceId: 'AA:BB' } });
});

test('an empty answer rejects with NotFoundError and a failed one rejects', async () => {
  const p = page();
  const request = p.bluetooth.requestDevice({ filters: [] });
  p.answer(true, {});
  await assert.rejects(request, { name: 'NotFoundError' });
  const again = p.bluetooth.requestDevice({ filters: [] });
  p.answer(false, {});
  await assert.rejects(again, { name: 'NetworkError' });
});

test('requestDevices dispatches each discovered device and settles when the scan ends', async () => {
  const p = page();
  const seen = [];
  p.bluetooth.addEventListener('advertisementreceived', (e) => seen.push(e.device));
  const scan = p.bluetooth.requestDevices({ filters: [{ services: ['ABCD'] }] });
  p.window.discoveredNewDeviceNotification({ id: 'CC:DD', name: 'Band' });
  assert.strictEqual(p.last().type, 'requestDevices');
  p.answer(true, {});
  await scan;
  assert.deepStrictEqual(seen.map((d) => d.id), ['CC:DD']);
  const connecting = seen[0].gatt.connect();
  assert.deepStrictEqual(p.last().data, { deviceId: 'CC:DD' });
  p.answer(true, {});
  await connecting;
});

test('availability follows bluetoothStatusHasChanged', async () => {
  const p = page();
  const changes = [];
  p.bluetooth.addEventListener('availabilitychanged', (e) => changes.push(e.value));
  p.window.bluetoothStatusHasChanged('ON');
  assert.strictEqual(await p.bluetooth.getAvailability(), true);
  p.window.bluetoothStatusHasChanged('UNAUTHORIZED');
  assert.strictEqual(await p.bluetooth.getAvailability(), false);
  assert.deepStrictEqual(changes, [true, false]);
});

test('disconnect posts disconnectGATT and a native disconnect fires gattserverdisconnected', async () => {
  const p = page();
  const device = await connected(p);
  let fired = 0;
  device.addEventListener('gattserverdisconnected', () => fired++);
  device.gatt.disconnect();
  assert.deepStrictEqual(p.last().data, { deviceId: 'AA:BB' });
  assert.strictEqual(p.last().type, 'device:disconnectGATT');
  p.window.receiveDeviceDisconnectEvent('AA:BB');
  assert.deepStrictEqual([device.gatt.connected, fired], [false, 1]);
});

test('services: all of them, one picked by uuid, NotFoundError when absent', async () => {
  const p = page();
  const device = await connected(p);
  const all = device.gatt.getPrimaryServices();
  assert.strictEqual(p.last().type, 'device:getPrimaryServices');
  p.answer(true, ['1800', '180d']);
  assert.deepStrictEqual((await all).map((s) => s.uuid), ['1800', '180d']);
  const missing = device.gatt.getPrimaryService('FFFF');
  assert.strictEqual(p.last().type, 'device:getPrimaryService');
  p.answer(true, ['1800']);
  await assert.rejects(missing, { name: 'NotFoundError' });
});

test('characteristics carry uuid, service and boolean properties', async () => {
  const p = page();
  const c = await characteristic(p);
  assert.deepStrictEqual(p.last().data, {
    deviceId: 'AA:BB', serviceUUID: '0000180d-0000-1000-8000-00805f9b34fb', characteristicUUID: '00002a37-0000-1000-8000-00805f9b34fb'
  });
  assert.deepStrictEqual({ ...c.properties }, { read: true, notify: true, write: false });
  assert.strictEqual(c.service.device.id, 'AA:BB');
  const list = c.service.getCharacteristics();
  assert.deepStrictEqual([p.last().type, p.last().data.serviceUUID], ['device:getCharacteristics', c.service.uuid]);
  p.answer(true, [{ uuid: 'x', properties: { indicate: 32 } }]);
  assert.strictEqual((await list)[0].properties.indicate, true);
});

test('notifications set value and fire characteristicvaluechanged; writeValue sends base64', async () => {
  const p = page();
  const c = await characteristic(p);
  const starting = c.startNotifications();
  assert.strictEqual(p.last().type, 'device:startNotifications');
  p.answer(true, {});
  await starting;
  let changed;
  c.addEventListener('characteristicvaluechanged', (e) => { changed = e.target.value; });
  p.window.receiveCharacteristicValueNotification('AA:BB', c.uuid, 'AQI=');
  assert.deepStrictEqual([changed.getUint8(0), changed.getUint8(1)], [1, 2]);
  const writing = c.writeValue(new Uint8Array([1, 2, 255]));
  assert.deepStrictEqual([p.last().type, p.last().data.value], ['device:writeCharacteristicValue', 'AQL/']);
  p.answer(true, {});
  assert.strictEqual(await writing, undefined);
});

test('classic Bluetooth: scan by name, connect, read data events, write', async () => {
  const p = page();
  const request = p.bluetooth.classic.requestDevice({ filters: [{ name: 'Scale.*' }] });
  assert.deepStrictEqual(p.last(), { type: 'bluetooth:scan', callbackID: 1, data: { filters: [{ name: 'Scale.*' }] } });
  p.answer(true, { adress: '11:22', name: 'Scale 1' });
  const device = await request;
  for (const [call, type] of [[() => device.connect(), 'bluetooth:device:connect'], [() => device.startRead(), 'bluetooth:device:startRead']]) {
    const done = call();
    assert.deepStrictEqual([p.last().type, p.last().data.deviceId], [type, '11:22']);
    p.answer(true, {});
    await done;
  }
  let value;
  device.addEventListener('data', (e) => { value = e.value; });
  p.window.receiveBluetoothData('11:22', 'Kg==');
  assert.strictEqual(value.getUint8(0), 42);
  device.write(new Uint8Array([42]).buffer);
  assert.deepStrictEqual([p.last().type, p.last().data.value], ['bluetooth:device:write', 'Kg==']);
});

test('cancel posts cancel and rejects what is pending', async () => {
  const p = page();
  const request = p.bluetooth.requestDevice({ filters: [] });
  p.bluetooth.cancel();
  assert.strictEqual(p.last().type, 'cancel');
  await assert.rejects(request, { name: 'AbortError' });
});
