function twice(longName) {
  return longName * 2;
}
